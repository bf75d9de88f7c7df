package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * A node that calls a business micro-service with its input parameter groups and takes back the
 * declared output parameters. Its template is for example "QueryDataAutoTask" or
 * "CalculateAutoTask".
 */
public class AutoMicroServiceTask extends FlowNode implements IEntitySupport {

	private AutoService autoService;
	/**
	 * Each element is one group of inputs. The list is null when the JSON has none.
	 */
	private List<InParameter> inParams;
	private List<Parameter> outParams;
	/**
	 * Kept as the JSON parser gives it, with no fixed type.
	 */
	private Object fetchType;
	private String entityNumber;
	private String entityName;
	/**
	 * For example "QueryDataAutoTask" or "CalculateAutoTask".
	 */
	private String template;

	public AutoService getAutoService() {
		return autoService;
	}

	public List<InParameter> getInParams() {
		return inParams;
	}

	public List<Parameter> getOutParams() {
		return outParams;
	}

	public Object getFetchType() {
		return fetchType;
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getTemplate() {
		return template;
	}
}
