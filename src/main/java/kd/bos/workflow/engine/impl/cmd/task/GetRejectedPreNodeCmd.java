/*
 * Lists the nodes a task can be rejected back to, as WFFlowNode objects built from the BPMN model
 * of the task's process. execute loads the task's node key and process ids, resolves the model,
 * asks BpmnModelUtil for reject candidates and drops start, end and notify nodes. A missing task,
 * a missing model, a business flow or a no-code flow gives an empty list. A failure while
 * collecting or filtering is logged, not thrown: the result is then empty, or unfiltered if only
 * filtering failed.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 获取流程任务可驳回的所有节点
 */
public class GetRejectedPreNodeCmd implements Command<List<WFFlowNode>> {

	private Log logger = LogFactory.getLog(this.getClass());

	private Long taskId;

	public GetRejectedPreNodeCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public List<WFFlowNode> execute(CommandContext commandContext) {

		logger.info(String.format("GetCurrNodePreNode taskId is:%s", taskId));

		// Only these three columns are loaded, which is enough to find the node and resolve its
		// model.
		String selectFields = "taskDefinitionKey,processDefinitionId,processInstanceId";

		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId, selectFields);
		if (taskEntity == null) {
			return new ArrayList<>();
		}
		String nodeId = taskEntity.getTaskDefinitionKey();
		Long processDefId = taskEntity.getProcessDefinitionId();
		Long processInstanceId = taskEntity.getProcessInstanceId();
		BpmnModel model = ProcessDefinitionUtil.getBpmnModel(processDefId, processInstanceId);
		// Reject targets are not offered for business flows or no-code flows; both checks read the
		// main process type.
		if (model == null || BpmnModelUtil.isBizFlow(model.getMainProcess().getProcessType())
				|| ModelType.NoCodeFlow.toString().equals(model.getMainProcess().getProcessType())) {
			return new ArrayList<>();
		}
		List<FlowElement> nodes = new ArrayList<>();
		try {
			nodes = BpmnModelUtil.getRejectNodes(model, nodeId);

			nodes = this.filterOptionalNodes(nodes);
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}

		List<WFFlowNode> wfNodes = new ArrayList<>(nodes.size());
		StringBuilder nodeIds = new StringBuilder();
		for (FlowElement flowElement : nodes) {
			WFFlowNode wfFlowNode = new WFFlowNode();
			wfFlowNode.setId(flowElement.getId());
			wfFlowNode.setName(new LocaleString(flowElement.getName()));
			wfFlowNode.setNumber(flowElement.getNumber());
			// Numbers are joined only for the log line below, e.g. "N1,N2," with a trailing comma.
			nodeIds.append(flowElement.getNumber()).append(",");
			wfFlowNode.setType(flowElement.getType());
			wfNodes.add(wfFlowNode);
		}
		logger.info(String.format("nodeIds are %s", nodeIds));
		return wfNodes;
	}

	/**
	 * Returns a new list in the same order, without StartEvent, EndEvent and NotifyTask elements.
	 * The input list is left unchanged.
	 */
	private List<FlowElement> filterOptionalNodes(List<FlowElement> nodesWithoutFilter) {
		List<FlowElement> filterNodes = new ArrayList<>(nodesWithoutFilter.size());
		for (FlowElement node : nodesWithoutFilter) {
			if ((node instanceof StartEvent) || (node instanceof EndEvent) || (node instanceof NotifyTask))
				continue;
			filterNodes.add(node);
		}
		return filterNodes;
	}

}
