/*
 * Carries one trace log through a command. Its fields are filled while the command runs;
 * ExecuteLogCreateListener later renders the log with getParseLog and, when isInsertDB is true,
 * saves the subject fields below as a wf_runtimelog row. The collections are final and handed out
 * as the same objects, so callers change them in place.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * One trace log being taken in a command: its block tree, the ids collected per placeholder type,
 * scratch variables, and what it is about (process, activity, bill).
 */
public class LogContext {
	/**
	 * Saved by the listener as the row's createDate.
	 */
	private Date startParseTime;
	private SceneType sceneType;
	private LogClassType logClassType;
	/**
	 * The listener reads this field and insertDB directly, never logClassType, so both are set
	 * apart from it; with parseLog null the listener logs this log as failed and writes nothing.
	 */
	private Class<? extends IParseLog> parseLog;
	/**
	 * False by default, which sends the rendered text to the server log instead of the database.
	 */
	private boolean insertDB;
	private ILogItem rootLogBlock;
	/**
	 * Held apart from rootLogBlock; nothing in this class keeps the two in step, so callers set
	 * each one.
	 */
	private ILogItem currentLogBlock;
	/**
	 * addLogItemStack pushes and getLogItemStack hands out this stack itself, so callers pop from
	 * it directly.
	 */
	private final Stack<ILogItem> logItemStack = new Stack<>();
	/**
	 * Keyed by placeholder type. getBasicData(type) gives null for a type with no set, and
	 * setBasicData replaces any earlier set, so adding ids to a type means getting or creating its
	 * set first.
	 */
	private final Map<String, Set<Object>> basicData = new HashMap<>();
	/**
	 * Scratch values; a missing key reads as null, the same as a key stored with null.
	 */
	private final Map<String, Object> variables = new HashMap<>();
	private String activityId;
	private String activityName;
	private String billNo;
	private String businessKey;
	private Long processDefinitionId;
	private Long processInstanceId;
	private Long taskId;
	private String entityNum;
	private String name;
	private boolean subProcess;
	private String processType;

	public Date getStartParseTime() {
		return startParseTime;
	}

	public void setStartParseTime(Date startParseTime) {
		this.startParseTime = startParseTime;
	}

	public SceneType getSceneType() {
		return sceneType;
	}

	public void setSceneType(SceneType sceneType) {
		this.sceneType = sceneType;
	}

	public LogClassType getLogClassType() {
		return logClassType;
	}

	public void setLogClassType(LogClassType logClassType) {
		this.logClassType = logClassType;
	}

	public Class<? extends IParseLog> getParseLog() {
		return parseLog;
	}

	public void setParseLog(Class<? extends IParseLog> parseLog) {
		this.parseLog = parseLog;
	}

	public boolean isInsertDB() {
		return insertDB;
	}

	public void setInsertDB(boolean insertDB) {
		this.insertDB = insertDB;
	}

	public ILogItem getRootLogBlock() {
		return rootLogBlock;
	}

	public void setRootLogBlock(ILogItem rootLogBlock) {
		this.rootLogBlock = rootLogBlock;
	}

	public ILogItem getCurrentLogBlock() {
		return currentLogBlock;
	}

	public void setCurrentLogBlock(ILogItem currentLogBlock) {
		this.currentLogBlock = currentLogBlock;
	}

	public Stack<ILogItem> getLogItemStack() {
		return logItemStack;
	}

	public void addLogItemStack(ILogItem item) {
		logItemStack.push(item);
	}

	/** The ids collected per placeholder type (user, role, org, position). */
	public Map<String, Set<Object>> getBasicData() {
		return basicData;
	}

	public Set<Object> getBasicData(String type) {
		return basicData.get(type);
	}

	public void setBasicData(String type, Set<Object> ids) {
		basicData.put(type, ids);
	}

	public Object getVariable(String key) {
		return variables.get(key);
	}

	public void setVariable(String key, Object value) {
		variables.put(key, value);
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSubProcess() {
		return subProcess;
	}

	public void setSubProcess(boolean subProcess) {
		this.subProcess = subProcess;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}
}
