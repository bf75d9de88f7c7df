package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.TimingWaitTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTimingJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.ITimingProcessor;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/**
 * A timing node: a delay first waits its duration; any other timing model is run at once
 * (TimingModelUtil), which goes on when its condition holds, else waits for a re-check timer job
 * (run by AsyncTimingJobHandler).
 */
public class TimingWaitActivityBehavior extends TaskActivityBehavior implements ITimingProcessor {

	private static final long serialVersionUID = 1L;
	protected TimingWaitTask timingWaitTask;

	public TimingWaitActivityBehavior(TimingWaitTask timingWaitTask) {
		this.timingWaitTask = timingWaitTask;
	}

	@Override
	public void execute(DelegateExecution delegateExecution) {
		ExecutionEntity execution = (ExecutionEntity) delegateExecution;
		TimingModel model = timingWaitTask.getTimingModel();
		// Only the type "delay" is scheduled by time. Every other type, null included, is
		// evaluated now.
		if ("delay".equals(model.getType())) {
			TimingModelUtil.asyncExecuteByTime(model, getType(), Context.getCommandContext(), execution);
		} else {
			TimingModelUtil.execute(this, Context.getCommandContext(), execution, timingWaitTask.getId());
		}
	}

	@Override
	public TimingModel getTimingModel(Long procDefId, Long procInstId, String elementId) {
		// The ids are ignored; the answer is always this node's model.
		return timingWaitTask.getTimingModel();
	}

	@Override
	public void execute(TimingModel model, ExecutionEntity execution) {
		// Called once the timing condition holds; the node then leaves over its outgoing flow.
		leave(execution);
	}

	@Override
	public String getType() {
		// This is the handler type given to the timer jobs that wait for a delay or a re-check.
		return AsyncTimingJobHandler.TYPE;
	}
}
