/*
 * Builds a new, unsaved bill subject model. The constructor creates an empty wf_billsubjectmodel
 * object, and each setter writes one property of it, with the names and subject rules held as
 * locale strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillSubjectModelEntityImpl extends AbstractEntity implements BillSubjectModelEntity {

	/** A new subject model, not yet saved. */
	public BillSubjectModelEntityImpl() {
		// Creating the object here lets the setters run straight after construction; nothing is
		// saved by this class.
		dynamicObject = BusinessDataServiceHelper.newDynamicObject("wf_billsubjectmodel");
	}

	@Override
	public void setBillId(String billId) {
		// billId and entityNumber are the only plain strings; every other setter takes an
		// ILocaleString.
		dynamicObject.set("billId", billId);
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}

	@Override
	public void setBillName(ILocaleString billName) {
		dynamicObject.set("billName", billName);
	}

	@Override
	public void setBillSubjectName(ILocaleString billSubjectName) {
		dynamicObject.set("billSubjectName", billSubjectName);
	}

	@Override
	public void setBillSubject(ILocaleString billSubject) {
		dynamicObject.set("billSubject", billSubject);
	}

	@Override
	public void setBillSubjectMobName(ILocaleString billSubjectMobName) {
		dynamicObject.set("billSubjectMobName", billSubjectMobName);
	}

	@Override
	public void setBillSubjectMob(ILocaleString billSubjectMob) {
		dynamicObject.set("billSubjectMob", billSubjectMob);
	}
}
