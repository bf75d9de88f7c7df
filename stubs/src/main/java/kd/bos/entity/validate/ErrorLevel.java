/* Stand-in for the platform's kd.bos.entity.validate.ErrorLevel: how grave an operation's error is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning(1), Error(2), FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
