package kd.bos.workflow.api;

/**
 * The execution as plug-ins and expression parsers see it.
 */
public interface AgentExecution {

	Object getVariable(String name);
}
