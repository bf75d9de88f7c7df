package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.behavior.BpmnActivityBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Turns failures of the running process into the engine's errors, or into the paths its model
 * gives for them.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * The bill calculation error of the flow from the execution's node to the target node: the
	 * result's conversion type, the execution's bill, the target bills found, both nodes and the
	 * cause's message.
	 */
	public static RuntimeException createBillCalcExeption(WFEngineException e, ExecutionEntity execution, BillCalculatorResult result,
			FlowElement target) {
		// The argument order must match the error code's message: conversion type, entity,
		// business key, target bills joined by commas, source node, target node (null without a
		// target), and the cause's message.
		return new WFBillCalcException(WFErrorCode.billCalcExcpetion(), new Object[] { result.getConversionType(), execution.getEntityNumber(),
				execution.getBusinessKey(), String.join(",", result.getTargetBills().keySet()), execution.getActivityId(),
				target == null ? null : target.getId(), e.getMessage() });
	}

	/**
	 * Whether an error boundary event on the execution's node catches the business error (of its
	 * error code, or any when it names none); if one does, the execution leaves the node through it.
	 */
	public static boolean matchBoundryException(KDBizException e, ExecutionEntity execution) {
		// A business error without an error code matches only events that name no code.
		String errorCode = e.getErrorCode() == null ? null : e.getErrorCode().getCode();
		for (BoundaryEvent event : ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId())
				.findFlowElementsOfType(BoundaryEvent.class, true)) {
			// Only events attached to the execution's current node count. The first match in the
			// model's order wins.
			if (execution.getActivityId().equals(event.getAttachedToRef())
					&& (WfUtils.isEmpty(event.getErrorCode()) || event.getErrorCode().equals(errorCode))) {
				// The node's end is recorded before the execution enters the boundary event, so
				// the history closes the node first.
				Context.getCommandContext().getHistoryManager().recordActivityEnd(execution);
				BpmnActivityBehavior.enter(execution, event);
				return true;
			}
		}
		// When no event matches, nothing is changed and the caller still holds the error.
		return false;
	}
}
