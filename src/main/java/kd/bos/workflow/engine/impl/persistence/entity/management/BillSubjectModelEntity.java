package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The subject model of a bill entity (entity wf_billsubjectmodel): the subject its tasks show, on
 * the PC and on mobile, each as its name and its JSON rule.
 */
public interface BillSubjectModelEntity extends Entity {

	/**
	 * Only setters: the model is built and saved, not read back through this interface. Names and
	 * rules are locale strings.
	 */
	void setBillId(String billId);

	void setEntityNumber(String entityNumber);

	void setBillName(ILocaleString billName);

	void setBillSubjectName(ILocaleString billSubjectName);

	void setBillSubject(ILocaleString billSubject);

	void setBillSubjectMobName(ILocaleString billSubjectMobName);

	void setBillSubjectMob(ILocaleString billSubjectMob);
}
