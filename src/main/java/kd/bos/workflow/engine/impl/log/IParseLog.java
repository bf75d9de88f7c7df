package kd.bos.workflow.engine.impl.log;

import java.util.Map;

/**
 * Renders a log context as text; names maps each placeholder type to the names of its ids.
 */
public interface IParseLog {

	String parseLog(LogContext logContext, Map<String, Map<Long, String>> names);

	/**
	 * ExecuteLogCreateListener calls this on a fresh instance of the context's parse class.
	 */
	String parseLog(LogContext logContext);
}
