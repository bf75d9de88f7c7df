/*
 * Holds one nullable flag; clone copies it field by field through Object.clone.
 */
package kd.bos.workflow.bpmn.model;

/** A user task's automatic handling settings. */
public class AutoAudit implements Cloneable {

	private Boolean participantAsAutoAuditor;

	public Boolean getParticipantAsAutoAuditor() {
		return participantAsAutoAuditor;
	}

	public void setParticipantAsAutoAuditor(Boolean participantAsAutoAuditor) {
		this.participantAsAutoAuditor = participantAsAutoAuditor;
	}

	@Override
	public AutoAudit clone() {
		try {
			return (AutoAudit) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as the class is Cloneable; wrapping lets clone declare no checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
