package kd.bos.workflow.api;

/**
 * The workflow service each business application offers to the engine; the engine calls it by
 * name through the service dispatch.
 */
public interface IWorkflowService {

	/** Runs the method of the application's plug-in class with the arguments. */
	Object invokeBizPlugin(String plugin, String method, Object[] args);
}
