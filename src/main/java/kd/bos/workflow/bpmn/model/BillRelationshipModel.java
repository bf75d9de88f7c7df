package kd.bos.workflow.bpmn.model;

/**
 * How a sequence flow finds its target bills: relation type "findByPlugin" (a plug-in, stored as
 * JSON {"value": plug-in}) or "queryBotpTargetBills" (existing BOTP target bills), within the
 * comma-separated target entity numbers.
 */
public class BillRelationshipModel {

	private String relationType;
	/**
	 * The field name must equal the JSON property name for the fill to set it. Holds
	 * comma-separated entity numbers, for example "billA,billB".
	 */
	private String targetBillRage;
	/**
	 * JSON text {"value": plug-in}, used with relation type "findByPlugin".
	 */
	private String plugin;

	public String getRelationType() {
		return relationType;
	}

	public String getTargetBillRage() {
		return targetBillRage;
	}

	public String getPlugin() {
		return plugin;
	}
}
