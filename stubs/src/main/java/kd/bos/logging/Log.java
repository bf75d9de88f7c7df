/* Stand-in for the platform's kd.bos.logging.Log. */
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
