package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A participant model of a node, as its JSON gives it: a relation to the bill's person
 * ("relation", relationType "person": referencePerson "ENTI_field", personRelation self, superior,
 * indirectSuperior, equal or subordinate) or organisation (relationType "org": referenceOrg
 * "ENTI_field" or the organisation id as value, orgRelation all, manager or direct), or of an
 * extended type ("extend"), whose users its parser (plugin, an IWorkflowPlugin) gives from its
 * value. Held in a wf_participantmodel object, which a parser is given.
 */
public class ParticipantModelEntityImpl {
	/**
	 * A new, unsaved object per instance. getDynamicObject hands out this same object, so whatever
	 * a parser changes in it shows in the getters.
	 */
	private final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("wf_participantmodel");

	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}

	public String getType() {
		return dynamicObject.getString("type");
	}

	public String getPlugin() {
		return dynamicObject.getString("plugin");
	}

	public void setId(String id) {
		dynamicObject.set("id", id);
	}

	public void setType(String type) {
		// The model's kind, "relation" or "extend"; which other fields matter depends on it.
		dynamicObject.set("type", type);
	}

	public void setPlugin(String plugin) {
		// The parser of an extended type, which gives its users from the value.
		dynamicObject.set("plugin", plugin);
	}

	public void setValue(String value) {
		// For an organisation relation, the organisation id; for an extended type, what its parser
		// reads.
		dynamicObject.set("value", value);
	}

	public void setProperty(String property) {
		dynamicObject.set("property", property);
	}

	public void setRelationType(String relationType) {
		dynamicObject.set("relationType", relationType);
	}

	public void setReferencePerson(String referencePerson) {
		dynamicObject.set("referencePerson", referencePerson);
	}

	public void setPersonRelation(String personRelation) {
		dynamicObject.set("personRelation", personRelation);
	}

	public void setReportType(String reportType) {
		dynamicObject.set("reportType", reportType);
	}

	public void setReferenceOrg(String referenceOrg) {
		dynamicObject.set("referenceOrg", referenceOrg);
	}

	public void setOrgRelation(String orgRelation) {
		dynamicObject.set("orgRelation", orgRelation);
	}

	public String getValue() {
		return dynamicObject.getString("value");
	}

	public String getPersonRelation() {
		return dynamicObject.getString("personRelation");
	}

	public String getReferencePerson() {
		return dynamicObject.getString("referencePerson");
	}
}
