package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.rule.ext.OrgRelationUtil;

public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

	/**
	 * Works out the relation models: the person or organisation a model refers to is the value of
	 * the bill's field ("ENTI_field"), or an organisation the model's value names; a field with no
	 * value gives no one. Models of other types give no one here.
	 */
	@Override
	public List<Long> getUserIdsByCalculate(String businessKey, BusinessModelVariableScope scope, List<ParticipantModelEntityImpl> participants) {
		// A linked set drops users given by several models and keeps the order they were first
		// found in.
		Set<Long> userIds = new LinkedHashSet<>();
		for (ParticipantModelEntityImpl participant : participants) {
			DynamicObject model = participant.getDynamicObject();
			if (!"relation".equals(participant.getType())) {
				continue;
			}
			boolean person = "person".equals(model.getString("relationType"));
			String reference = person ? model.getString("referencePerson") : model.getString("referenceOrg");
			// A reference like "ENTI_org" is evaluated as "${org}" on the bill; without a
			// reference the model's own value is the id.
			Object id = WfUtils.isNotEmpty(reference) ? ExpressionCalculatorUtil.parseValue(scope.getModel(), scope,
					"${" + reference.replaceFirst("^ENTI_", "") + "}", null) : model.getString("value");
			// No id, or "0", means no person or organisation, so the model adds no users.
			if (WfUtils.isEmpty(id) || "0".equals(id.toString())) {
				continue;
			}
			// Long.valueOf throws NumberFormatException on a non-numeric id, which ends the whole
			// call.
			userIds.addAll(person ? OrgRelationUtil.getUserIdsByPersonRelation(Long.valueOf(id.toString()), model.getString("personRelation"))
					: OrgRelationUtil.getUserIdsByOrgRelation(Long.valueOf(id.toString()), model.getString("orgRelation")));
		}
		return new ArrayList<>(userIds);
	}
}
