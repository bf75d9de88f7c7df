package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Finds the bills the target node of a sequence flow works on, from the execution's bill. The
 * context it creates has its type only when the flow's bill relationship is one it handles.
 */
public interface IBillCalculator {

	/**
	 * extraVars may be null. A context whose type is null means this calculator does not handle
	 * the flow.
	 */
	BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomingFlow, Map<String, Object> extraVars);

	/**
	 * Called only with a context this calculator made, after the caller adds the source entity and
	 * keys.
	 */
	BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context);
}
