package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The scope of a bill outside any process: the bill itself and the transient variables its caller
 * sets.
 */
public class BusinessModelVariableScope implements VariableScope {
	private final String businessKey;
	private final String entityNumber;
	/**
	 * Lives only in this object; nothing here persists it.
	 */
	private final Map<String, Object> variables = new HashMap<>();
	private DynamicObject model;

	public BusinessModelVariableScope(String businessKey, String entityNumber) {
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	/** The bill, loaded on first use. */
	public DynamicObject getModel() {
		if (model == null) {
			// The bill is loaded once, on first call, and then kept for later calls.
			model = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
		}
		return model;
	}

	@Override
	public Object getVariable(String name) {
		// Only the transient variables set on this scope are read, not the bill's fields. An
		// unknown name gives null.
		return variables.get(name);
	}

	@Override
	public void setTransientVariable(String name, Object value) {
		variables.put(name, value);
	}
}
