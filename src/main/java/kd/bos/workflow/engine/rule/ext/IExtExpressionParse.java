package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/**
 * An extension parser of conditions: turns the value of a property (ids, objects, a comma list)
 * into other values, such as the roles of users. A condition calls it by name (ConditionUtil).
 */
public interface IExtExpressionParse {

	/**
	 * Returns the value that the property's value (param) turns into for the running execution.
	 */
	Object parseExpression(AgentExecution execution, Object param);
}
