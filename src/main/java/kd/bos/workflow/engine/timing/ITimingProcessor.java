package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What TimingModelUtil runs a timing model with: where the model is read, what is done once its
 * time (and condition) is met, and the handler type of the timer job that checks it again.
 */
public interface ITimingProcessor {

	/**
	 * Reads the model of node elementId in the given definition and instance.
	 */
	TimingModel getTimingModel(Long procDefId, Long procInstId, String elementId);

	void execute(TimingModel model, ExecutionEntity execution);

	/**
	 * The handler type given to the timer job that checks the model again.
	 */
	String getType();
}
