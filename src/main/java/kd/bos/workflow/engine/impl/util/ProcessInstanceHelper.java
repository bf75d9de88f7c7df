package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.BpmnActivityBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Starts process instances.
 */
public class ProcessInstanceHelper {

	/**
	 * Creates the process instance of the definition for the bill: its execution at the initial
	 * node (the bill's entity is the variable entityNumber, the starter the variable _initiator_ or
	 * else the current user), active, with the bill's number and entity name, its history and its variables
	 * (lastUserDealNode "start": no user has dealt with it yet). The process's listeners and plug-ins
	 * are told of its start; with startProcessInstance the execution then leaves the initial node.
	 */
	public ExecutionEntity createAndStartProcessInstanceWithInitialFlowElement(ProcessDefinitionEntity processDefinition, String businessKey,
			String processInstanceName, FlowElement initialFlowElement, Process process, Map<String, Object> variables,
			Map<String, Object> transientVariables, boolean startProcessInstance) {
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().create();
		DynamicObject row = processInstance.getDynamicObject();
		// The instance is its own root, so this one id is also its processInstanceId and
		// rootProcessInstanceId.
		long id = ORM.create().genLongId(row.getDataEntityType());
		Object initiator = variables.get("_initiator_");
		// A given _initiator_ must be a number in text, such as "1001"; otherwise Long.parseLong
		// throws.
		long startUserId = WfUtils.isEmpty(initiator) ? RequestContext.get().getCurrUserId() : Long.parseLong(initiator.toString());
		row.set("id", id);
		row.set("processInstanceId", id);
		row.set("rootProcessInstanceId", id);
		row.set("processDefinitionId", processDefinition.getId());
		row.set("businessKey", businessKey);
		row.set("entityNumber", variables.get("entityNumber"));
		// Both lookups need entityNumber as a String; another type fails the cast.
		row.set("billNo", WfUtils.getBillNo(WfUtils.findBusinessObject(businessKey, (String) variables.get("entityNumber"))));
		row.set("entraBillName", WfUtils.getEntityName((String) variables.get("entityNumber"), null));
		row.set("processType", process.getProcessType());
		// A null processInstanceName falls back to the process's name.
		row.set("name", new LocaleString(processInstanceName == null ? process.getName() : processInstanceName));
		row.set("scope", true);
		row.set("active", true);
		row.set("suspensionState", SuspensionState.ACTIVE);
		row.set("startUserId", startUserId);
		row.set("creatorId", startUserId);
		row.set("createDate", WfUtils.now());
		processInstance.setCurrentFlowElement(initialFlowElement);
		// The instance is inserted, and its start recorded in history, before any variable is set
		// on it.
		commandContext.getExecutionEntityManager().insert(processInstance);
		commandContext.getHistoryManager().recordProcessInstanceStart(processInstance);
		variables.forEach(processInstance::setVariable);
		// Set after the given variables, so it replaces any lastUserDealNode passed in.
		processInstance.setVariable("lastUserDealNode", "start");
		// transientVariables may be null; variables may not, as it is read above.
		if (transientVariables != null) {
			transientVariables.forEach(processInstance::setTransientVariable);
		}
		commandContext.getHistoryManager().recordActivityStart(processInstance, initialFlowElement);
		// The start listeners run while the execution is still at the initial node, before it may
		// leave.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeExecutionListeners(process, processInstance, "start");
		if (startProcessInstance) {
			BpmnActivityBehavior.leave(processInstance);
		}
		return processInstance;
	}
}
