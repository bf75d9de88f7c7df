package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.TimingWaitTask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.IBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.OriginalBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.PluginBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.QueryBotpResultBillCalculator;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * How an execution moves through its process: it leaves a node over the node's (first) outgoing
 * flow, and runs the behaviour of the node it reaches, which leaves it again, waits (a user task,
 * a timing node) or ends the process instance (an end event: the engine's end step, then its
 * runtime rows, the execution and its variables, go).
 */
public class BpmnActivityBehavior {

	/** Tried in turn; the first whose context has a type handles the flow's bill relationship. */
	private static final IBillCalculator[] BILL_CALCULATORS = { new PluginBillCalculator(), new QueryBotpResultBillCalculator(),
			new OriginalBillCalculator() };

	private BpmnActivityBehavior() {
	}

	/** Leaves the node the execution is at; its history ends. */
	public static void leave(ExecutionEntity execution) {
		leave(execution, null);
	}

	/** As leave; with a target (a reject going back), the execution enters that node instead. */
	public static void leave(ExecutionEntity execution, FlowElement target) {
		// The history end is recorded before the move, also when a reject target is given.
		Context.getCommandContext().getHistoryManager().recordActivityEnd(execution);
		if (target != null) {
			// With a target, the outgoing flow and its bill calculation are skipped.
			enter(execution, target);
			return;
		}
		FlowNode node = (FlowNode) execution.getCurrentFlowElement();
		// A node without outgoing flows is an error. Flows after the first are never taken.
		if (node.getOutgoingFlows().isEmpty()) {
			throw new WFEngineException(String.format("node [%s] has no outgoing flow", node.getId()));
		}
		SequenceFlow flow = node.getOutgoingFlows().get(0);
		// The bills are calculated before entering, so the target node's behaviour sees the new
		// entity and key.
		if (flow.getBillRelationshipModel() != null) {
			calculateBills(execution, flow);
		}
		enter(execution, flow.getTargetFlowElement());
	}

	/** Moves the execution to the node, whose history starts, and runs the node's behaviour. */
	public static void enter(ExecutionEntity execution, FlowElement node) {
		CommandContext commandContext = Context.getCommandContext();
		execution.setCurrentFlowElement(node);
		// The new node is stored before its history starts and its behaviour runs.
		commandContext.getExecutionEntityManager().update(execution);
		commandContext.getHistoryManager().recordActivityStart(execution, node);
		if (node instanceof AutoTask) {
			new AutoTaskActivityBehavior((AutoTask) node).execute(execution);
		} else if (node instanceof AutoMicroServiceTask) {
			new AutoMicroServiceTaskActivityBehavior((AutoMicroServiceTask) node).execute(execution);
		} else if (node instanceof UserTask) {
			new UserTaskActivityBehavior((UserTask) node).execute(execution);
		} else if (node instanceof TimingWaitTask) {
			new TimingWaitActivityBehavior((TimingWaitTask) node).execute(execution);
		} else if (node instanceof EndEvent) {
			// The end event's history ends at once. The process instance is ended and its
			// variables removed before the execution is deleted, because those steps still read
			// the execution.
			commandContext.getHistoryManager().recordActivityEnd(execution);
			commandContext.getExecutionEntityManager().processInstanceEnded(execution);
			commandContext.getVariableInstanceEntityManager().deleteByFilters(
					new QFilter[] { new QFilter("processInstanceId", "=", execution.getProcessInstanceId()) });
			commandContext.getExecutionEntityManager().delete(execution);
		} else {
			new TaskActivityBehavior().execute(execution);
		}
	}

	/**
	 * The calculator of the flow's bill relationship finds the target node's bills; the execution
	 * goes on with the first of them (with none, on its own bill).
	 */
	protected static void calculateBills(ExecutionEntity execution, SequenceFlow flow) {
		for (IBillCalculator calculator : BILL_CALCULATORS) {
			BillCalculatorCtx context = calculator.createBillContext(execution, flow, null);
			// Only the first calculator whose context has a type is used. If none has a type, the
			// execution keeps its bill.
			if (context.getType() != null) {
				context.setSrcEntityNumber(execution.getEntityNumber());
				// The source is a single bill: the execution's own business key.
				context.getSrcPkIds().add(execution.getBusinessKey());
				BillCalculatorResult result = calculator.convert(execution, context);
				// Only the first entity and its first key are taken. An empty result leaves the
				// bill unchanged.
				for (Map.Entry<String, Set<Object>> bills : result.getTargetBills().entrySet()) {
					execution.getDynamicObject().set("entityNumber", bills.getKey());
					execution.getDynamicObject().set("businessKey", String.valueOf(bills.getValue().iterator().next()));
					break;
				}
				// Returns after the first handling calculator, even when it found no bill.
				return;
			}
		}
	}
}
