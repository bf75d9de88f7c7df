/*
 * Handles timer jobs of type async-timing by passing itself as the ITimingProcessor to
 * TimingModelUtil, together with the job's element id. Its two callbacks read the timing model
 * from the node and move the execution on.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.TimingWaitTask;
import kd.bos.workflow.engine.impl.bpmn.behavior.BpmnActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.timing.ITimingProcessor;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/**
 * Runs a timing node's timer job when it falls due: the node's timing model is checked again
 * (TimingModelUtil); when it is met the execution leaves the node.
 */
public class AsyncTimingJobHandler implements JobHandler<JobEntity>, ITimingProcessor {

	/**
	 * getType returns this value, so it is the handler type under which the engine finds this
	 * handler for a job.
	 */
	public static final String TYPE = "async-timing";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		TimingModelUtil.execute(this, commandContext, execution, job.getElementId());
	}

	@Override
	public TimingModel getTimingModel(Long procDefId, Long procInstId, String elementId) {
		// The flow element must be a TimingWaitTask, or the cast throws ClassCastException.
		return ((TimingWaitTask) ProcessDefinitionUtil.getFlowElement(procDefId, procInstId, elementId)).getTimingModel();
	}

	@Override
	public void execute(TimingModel model, ExecutionEntity execution) {
		// The model is not read here; the execution leaves the node through its outgoing flow
		// behaviour.
		BpmnActivityBehavior.leave(execution);
	}
}
