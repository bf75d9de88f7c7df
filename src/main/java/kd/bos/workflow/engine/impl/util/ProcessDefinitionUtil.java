package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The process models of deployed processes, read in the current command from the graph JSON of
 * the definition's resource.
 */
public class ProcessDefinitionUtil {

	private ProcessDefinitionUtil() {
	}

	public static Process getProcess(Long procDefId, Long procInstId) {
		BpmnModel model = getBpmnModel(procDefId, procInstId);
		return model == null ? null : model.getMainProcess();
	}

	public static Process getProcessByProcDefId(Long procDefId) {
		return getProcess(procDefId, null);
	}

	/** The definition's model; without a definition id, the model of the process instance. Null when there is none. */
	public static BpmnModel getBpmnModel(Long procDefId, Long procInstId) {
		if (WfUtils.isEmpty(procDefId)) {
			// Falls back to the instance's definition, so procInstId is needed only when procDefId
			// is empty.
			return getBpmnModelByProcInstId(procInstId);
		}
		CommandContext commandContext = Context.getCommandContext();
		ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
		if (definition == null) {
			return null;
		}
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(definition.getResourceId());
		// The JSON is converted anew on every call, so a caller needing the model more than once
		// should keep it.
		return resource == null ? null : new BpmnJsonConverter().convertToBpmnModel(resource.getData());
	}

	/** The model of a running process instance, or of a finished one from its history. */
	public static BpmnModel getBpmnModelByProcInstId(Long procInstId) {
		CommandContext commandContext = Context.getCommandContext();
		// A running instance is looked up first; history is read only when it has ended.
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		if (processInstance != null) {
			return getBpmnModel(processInstance.getProcessDefinitionId(), null);
		}
		List<HistoricProcessInstanceEntity> history = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInstId) });
		// Of several history rows the first one's definition is used.
		return history.isEmpty() ? null : getBpmnModel(history.get(0).getProcessDefinitionId(), null);
	}

	/** The element of the model by its id, or null. */
	public static FlowElement getFlowElement(Long procDefId, Long procInstId, String elementId) {
		BpmnModel model = getBpmnModel(procDefId, procInstId);
		return model == null ? null : model.getFlowElement(elementId);
	}
}
