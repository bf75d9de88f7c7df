package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashSet;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Whether a reject from a node of the process instance to the target node must be refused: it is
 * when the node lies on a branch of a parallel fork and the target lies before the fork. Going back
 * from the node over the (first) incoming flows, a parallel gateway that forks is met before the
 * target; a parallel gateway that joins first means the node is on no branch.
 */
public class JudgeForkTaskCanRejectCmd implements Command<Boolean> {
	private static final String PARALLEL_GATEWAY = "ParallelGateway";

	protected final Long procInstId;
	protected final String elementId;
	protected final String rejectTargetId;

	public JudgeForkTaskCanRejectCmd(Long procInstId, String elementId, String rejectTargetId) {
		this.procInstId = procInstId;
		this.elementId = elementId;
		this.rejectTargetId = rejectTargetId;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		FlowElement node = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId).getFlowElement(elementId);
		Set<String> passed = new HashSet<>();
		// The walk stops at a node with no incoming flow, a non-FlowNode, or a node already
		// passed, so a loop in the graph ends with false.
		while (node instanceof FlowNode && !((FlowNode) node).getIncomingFlows().isEmpty() && passed.add(node.getId())) {
			// Only the first incoming flow is followed.
			node = ((FlowNode) node).getIncomingFlows().get(0).getSourceFlowElement();
			// Reaching the target, or a flow without a source element, before any fork allows the
			// reject.
			if (node == null || node.getId().equals(rejectTargetId)) {
				return false;
			}
			if (PARALLEL_GATEWAY.equals(node.getType())) {
				// A fork has more than one outgoing flow. Meeting one before the target means the
				// target lies before the fork, so the reject is refused.
				if (((FlowNode) node).getOutgoingFlows().size() > 1) {
					return true;
				}
				// Meeting a join first means the node comes after the parallel section, not on one
				// of its branches.
				if (((FlowNode) node).getIncomingFlows().size() > 1) {
					return false;
				}
			}
		}
		return false;
	}
}
