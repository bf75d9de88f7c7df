package kd.bos.workflow.bpmn.model;

/**
 * A process model, read from its graph JSON; it holds one (main) process.
 */
public class BpmnModel {

	private Process mainProcess;

	public Process getMainProcess() {
		return mainProcess;
	}

	public void setMainProcess(Process mainProcess) {
		this.mainProcess = mainProcess;
	}

	public FlowElement getFlowElement(String id) {
		// The main process must be set first. One flat map also finds nested elements.
		return mainProcess.getFlowElement(id, true);
	}
}
