package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Works out the users that participant models give on an execution's bill.
 */
public class ParticipantCalculator {

	/**
	 * The users of the models in turn: a "plugin" model's plug-in (IWorkflowPlugin.calcUserIds, with
	 * the bill and no participant-model row) gives its own; a "relation" model of the process
	 * initiator himself gives the process instance's start user; any other model gives none.
	 */
	public List<Long> getUserIds(String businessKey, ExecutionEntity execution, List<ParticipantModelEntityImpl> models) {
		List<Long> userIds = new ArrayList<>();
		for (ParticipantModelEntityImpl model : models) {
			if ("plugin".equals(model.getType()) && WfUtils.isNotEmpty(model.getValue())) {
				IWorkflowPlugin plugin = (IWorkflowPlugin) TypesContainer.getOrRegisterSingletonInstance(model.getValue());
				// The bill is loaded again for each plugin model.
				userIds.addAll(plugin.calcUserIds(execution, null, WfUtils.findBusinessObject(businessKey, execution.getEntityNumber())));
			} else if ("relation".equals(model.getType()) && "PROC_initiator".equals(model.getReferencePerson())
					&& "self".equals(model.getPersonRelation())) {
				// The start user comes from the process instance, found by id, not from this
				// execution.
				userIds.add(Context.getCommandContext().getExecutionEntityManager().findById(execution.getProcessInstanceId()).getStartUserId());
			}
		}
		// Users keep the models' order and are not de-duplicated; an empty model list gives an
		// empty list.
		return userIds;
	}
}
