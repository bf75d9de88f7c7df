package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * A participant model: how the users of a node or message are found. Type "plugin" names a plug-in
 * class (value); type "relation" names a person (referencePerson, for example "PROC_initiator") and
 * the person related to him (personRelation, "self" for himself) in an organisation (referenceOrg,
 * reportType).
 */
public class ParticipantModelEntityImpl {

	private String type;
	private String value;
	private String relationType;
	private String personRelation;
	private String reportType;
	private String referenceOrg;
	private String referencePerson;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getPersonRelation() {
		return personRelation;
	}

	public void setPersonRelation(String personRelation) {
		this.personRelation = personRelation;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public void setReferenceOrg(String referenceOrg) {
		this.referenceOrg = referenceOrg;
	}

	public String getReferencePerson() {
		return referencePerson;
	}

	public void setReferencePerson(String referencePerson) {
		this.referencePerson = referencePerson;
	}
}
