/*
 * Carries one approval record from a third-party system as a serializable bean. Each field has a
 * getter and a setter and no checks, so any field may be null until it is set.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An approval record that a third-party system gives on a task; written as a comment of the task.
 */
public class ThirdCommentInfo implements Serializable {
	/**
	 * This is fixed explicitly so that the serialized form's version does not shift with the
	 * class's computed default.
	 */
	private static final long serialVersionUID = 1L;

	private Long userId;
	private Long taskId;
	private String resultNumber;
	/** Epoch milliseconds; the time of writing when not given. */
	private Long auditTime;
	/**
	 * This holds the audit message per language as a locale string, not as one plain text.
	 */
	private ILocaleString auditMessageLocale;
	private ILocaleString resultNameLocale;
	private String terminal;
	private String subactivityName;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getResultNumber() {
		return resultNumber;
	}

	public void setResultNumber(String resultNumber) {
		this.resultNumber = resultNumber;
	}

	/**
	 * This returns the stored value as it is, null when none was given. Falling back to the time
	 * of writing is not done here.
	 */
	public Long getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Long auditTime) {
		this.auditTime = auditTime;
	}

	public ILocaleString getAuditMessageLocale() {
		return auditMessageLocale;
	}

	public void setAuditMessageLocale(ILocaleString auditMessageLocale) {
		this.auditMessageLocale = auditMessageLocale;
	}

	public ILocaleString getResultNameLocale() {
		return resultNameLocale;
	}

	public void setResultNameLocale(ILocaleString resultNameLocale) {
		this.resultNameLocale = resultNameLocale;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getSubactivityName() {
		return subactivityName;
	}

	public void setSubactivityName(String subactivityName) {
		this.subactivityName = subactivityName;
	}
}
