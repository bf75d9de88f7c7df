/* Stand-in for the platform's kd.bos.exception.KDException: an unchecked error that carries an
 * ErrorCode and the arguments its message template is formatted with. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    protected KDException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
        this.args = null;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null || errorCode.getMessage() == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return errorCode.getMessage();
        }
        try {
            return String.format(errorCode.getMessage(), args);
        } catch (RuntimeException e) {
            return errorCode.getMessage();
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
