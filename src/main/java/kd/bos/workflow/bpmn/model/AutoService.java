/*
 * Holds the names that locate a called micro-service; with no setters, its fields are filled by
 * field name from the node's JSON properties.
 */
package kd.bos.workflow.bpmn.model;

/** The micro-service a node calls. */
public class AutoService {

	private String cloudId;
	private String appId;
	private String serviceName;
	private String methodName;

	public String getCloudId() {
		return cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getMethodName() {
		return methodName;
	}
}
