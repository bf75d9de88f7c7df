package kd.bos.workflow.engine.pojo;

/**
 * What a bill's trace log is about, read from the JSON of the variable logMember.
 */
public class LogMember {
	/**
	 * The class has only getters.
	 */
	private String name;
	private Long processDefinitionId;
	private boolean sub;

	public String getName() {
		return name;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	/**
	 * False unless read in as true.
	 */
	public boolean getSub() {
		return sub;
	}
}
