package kd.bos.workflow.engine.impl.log;

/**
 * How a trace log is built and rendered: its block class, its parse class, and whether the rendered
 * log is stored in the database (otherwise it is only written to the server log).
 */
public enum LogClassType {
	/**
	 * DEFAULT's rendered logs are stored as rows. LogBlock's public no-argument constructor is
	 * what the ILogItem contract asks for.
	 */
	DEFAULT(LogBlock.class, ParseLog.class, true);

	private final Class<? extends ILogItem> logClass;
	private final Class<? extends IParseLog> parseClass;
	private final boolean insertDB;

	LogClassType(Class<? extends ILogItem> logClass, Class<? extends IParseLog> parseClass, boolean insertDB) {
		this.logClass = logClass;
		this.parseClass = parseClass;
		this.insertDB = insertDB;
	}

	public Class<? extends ILogItem> getLogClass() {
		return logClass;
	}

	public Class<? extends IParseLog> getParseClass() {
		return parseClass;
	}

	public boolean isInsertDB() {
		return insertDB;
	}
}
