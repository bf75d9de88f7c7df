package kd.bos.workflow.nocode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class NoCodeParticipantParser implements IWorkflowPlugin {
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Grouping keys are built with this pattern and split on ":" again in calcUserIds before users
	 * are calculated.
	 */
	private static final String KEY_FORMAT = "%s:%s";
	private static final String KEY_BILLID = "billId";
	private static final String KEY_FIELDS = "fields";
	private static final String KEY_PERSONRELATION = "personRelation";
	private static final String KEY_ORGRELATION = "orgRelation";
	/**
	 * Wraps each configured field name, so field "creator" becomes "ENTI_creator"; that value is
	 * stored as referencePerson or referenceOrg.
	 */
	private static final String KEY_PARTICIPANT_ENTITYPREFIX = "ENTI_%s";
	private static final String KEY_PARTICIPANT_ID = "id";
	private static final String KEY_PARTICIPANT_TYPE = "type";
	private static final String KEY_PARTICIPANT_VALUE = "value";
	private static final String KEY_PARTICIPANT_PROPERTY = "property";
	private static final String KEY_PARTICIPANT_RELATIONTYPE = "relationType";
	private static final String KEY_PARTICIPANT_REFERENCEPERSON = "referencePerson";
	private static final String KEY_PARTICIPANT_REPORTTYPE = "reportType";
	private static final String KEY_PARTICIPANT_PERSONRELATION = "personRelation";
	private static final String KEY_PARTICIPANT_REFERENCEORG = "referenceOrg";
	private static final String KEY_PARTICIPANT_ORGRELATION = "orgRelation";
	private static final String KEY_PARTICIPANT_TYPE_RELATION = "relation";
	private static final String KEY_PARTICIPANT_RELATIONTYPE_ORG = "org";
	private static final String KEY_PARTICIPANT_RELATIONTYPE_PERSON = "person";

	@Override
	public List<Long> calcUserIds(AgentExecution execution, DynamicObject pme, DynamicObject businessModel) {
		// Role users and calculated users are appended one after another, so duplicates are not
		// removed.
		List<Long> result = new ArrayList<>(32);
		// This stays null when the execution is some other AgentExecution;
		// handleParticipantRelation reads the business key and process instance id from it.
		ExecutionEntity executionEntity = null;
		if (execution instanceof ExecutionEntity) {
			executionEntity = (ExecutionEntity) execution;
		}
		// When the caller passes no model, the bill is loaded by business key and entity number;
		// it is the context for evaluating billId expressions.
		if (businessModel == null) {
			businessModel = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
		}
		String value = pme.getString("value");
		log.info(String.format("parser nocode extend participant: %s", value));
		// The expected shape is
		// {"participant":{"property":..,"personRelation":{type:{entityNumber:[{"billId":..,"fields":[..]}]}},"orgRelation":{..},"appRole":[..]}}.
		JSONObject extendParticipant = JSON.parseObject(value);
		JSONObject participant = extendParticipant.getJSONObject("participant");
		String property = participant.getString("property");
		JSONObject personRelation = participant.getJSONObject("personRelation");
		JSONObject orgRelation = participant.getJSONObject("orgRelation");
		JSONObject personConfig = new JSONObject();
		// The relation types are handled in a fixed order, which fixes the order of fields under
		// each key and therefore the order of the resulting participants.
		if (personRelation != null) {
			handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, "oneself");
			handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, "indirectSuperior");
			handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, "superior");
			handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, "equal");
			handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, "subordinate");
		}
		log.info(String.format("personConfig: %s", personConfig));

		JSONObject orgConfig = new JSONObject();
		if (orgRelation != null) {
			handleParticipantRelation(executionEntity, businessModel, orgRelation, orgConfig, "all");
			handleParticipantRelation(executionEntity, businessModel, orgRelation, orgConfig, "manager");
			handleParticipantRelation(executionEntity, businessModel, orgRelation, orgConfig, "direct");
		}
		log.info(String.format("orgConfig: %s", orgConfig));

		// Merges both configs per bill key. For example, person
		// {"bill:100":{"superior":["creator"]}} and org {"bill:100":{"all":["dept"]}} give
		// {"bill:100":{"personRelation":{"superior":["creator"]},"orgRelation":{"all":["dept"]}}}.
		// A key found in only one config gets only that entry.
		JSONObject ret = new JSONObject();
		for (Map.Entry<String, Object> entry : personConfig.entrySet()) {
			String key = entry.getKey();
			JSONObject item = ret.getJSONObject(key);
			if (item == null) {
				item = new JSONObject();
				ret.put(key, item);
			}
			item.put("personRelation", entry.getValue());
		}
		for (Map.Entry<String, Object> entry : orgConfig.entrySet()) {
			String key = entry.getKey();
			JSONObject item = ret.getJSONObject(key);
			if (item == null) {
				item = new JSONObject();
				ret.put(key, item);
			}
			item.put("orgRelation", entry.getValue());
		}
		log.info(String.format("ret: %s", ret));
		Map<String, List<ParticipantModelEntityImpl>> participantMap = new HashMap<>(ret.size());
		for (Map.Entry<String, Object> entry : ret.entrySet()) {
			String entityBillId = entry.getKey();
			JSONObject config = (JSONObject) entry.getValue();
			// Within one bill key, person relation participants come before org relation
			// participants.
			JSONArray participants = new JSONArray();
			JSONObject personRelConfig = config.getJSONObject(KEY_PERSONRELATION);
			if (personRelConfig != null && !personRelConfig.isEmpty()) {
				addPersonRelationParticipants(participants, personRelConfig, "oneself", property);
				addPersonRelationParticipants(participants, personRelConfig, "indirectSuperior", property);
				addPersonRelationParticipants(participants, personRelConfig, "superior", property);
				addPersonRelationParticipants(participants, personRelConfig, "equal", property);
				addPersonRelationParticipants(participants, personRelConfig, "subordinate", property);
			}
			JSONObject orgRelConfig = config.getJSONObject(KEY_ORGRELATION);
			if (orgRelConfig != null && !orgRelConfig.isEmpty()) {
				addOrgRelationParticipants(participants, orgRelConfig, "all", property);
				addOrgRelationParticipants(participants, orgRelConfig, "manager", property);
				addOrgRelationParticipants(participants, orgRelConfig, "direct", property);
			}
			// Keys that produce no participants are left out of participantMap, so no users are
			// calculated for them.
			if (!participants.isEmpty()) {
				// Round-trips through a JSON string to turn the participant JSON objects into
				// entity beans.
				List<ParticipantModelEntityImpl> entities = JSON.parseArray(participants.toJSONString(),
						ParticipantModelEntityImpl.class);
				participantMap.put(entityBillId, entities);
			}
		}
		JSONArray appRole = participant.getJSONArray("appRole");
        if (appRole != null && !appRole.isEmpty()) {
            JSONArray roleOrgParticipants=new JSONArray();
            // Role org participants are attached to the current execution's bill; they merge into
            // that key's list when relations already produced one.
            String entityBillId = String.format(KEY_FORMAT, execution.getEntityNumber(), execution.getBusinessKey());
            for(Object roleId:appRole) {
                RolePerm noCodeRole= NoCodePermissionServiceHelper.getRolePerm(String.valueOf(roleId));
                // A role with no RolePerm is logged and skipped; the remaining roles are still
                // processed.
                if(noCodeRole==null){
                    log.info(String.format("role %s has no personnel.",roleId));
                    continue;
                }
                log.info(String.format("roleId: %s, Role UserIds: %s",roleId,noCodeRole.getAssignUserIds()));
                // Assigned users go straight into the result without any calculation.
                result.addAll(noCodeRole.getAssignUserIds());
                log.info(String.format("roleId: %s, Role OrgIds: %s",roleId,noCodeRole.getAssignOrgIds()));
                for(Long orgId:noCodeRole.getAssignOrgIds()){
                    // Each assigned org becomes a fixed "all staff" org participant carrying the
                    // org id.
                    roleOrgParticipants.add(createFixedOrgAllStaffParticipantJson(orgId,property));
                }
            }
            if(!roleOrgParticipants.isEmpty()){
                log.info(String.format("Parsing Organizations in Roles: %s",roleOrgParticipants));
                List<ParticipantModelEntityImpl> entities =JSON.parseArray(roleOrgParticipants.toJSONString(), ParticipantModelEntityImpl.class);
                List<ParticipantModelEntityImpl> participants= participantMap.get(entityBillId);
                if(participants == null) {
                    participantMap.put(entityBillId,entities);
                }else {
                    participants.addAll(entities);
                }
            }
        }

		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		for (Map.Entry<String, List<ParticipantModelEntityImpl>> entry : participantMap.entrySet()) {
			String key = entry.getKey();
			String[] items = key.split(":");
			// String.split drops trailing empty strings. A key such as "bill:" (from an empty id
			// in "1,,2") splits to ["bill"] and is skipped here.
			if (items.length < 2) {
				continue;
			}
			String entityNumber = items[0];
			String businessKey = items[1];
			// The variable scope is built from the grouped bill itself, so participants are
			// evaluated against that bill rather than the process's own bill.
			BusinessModelVariableScope variableScope = new BusinessModelVariableScope(businessKey, entityNumber);
			List<Long> userIds = service.getRuntimeService().getUserIdsByCalculate(businessKey, variableScope,
					entry.getValue());
			log.info(String.format("entityNumber: %s, businessKey: %s, getUserIdsByCalculate: %s", entityNumber,
					businessKey, userIds));
			result.addAll(userIds);
		}
		return result;

	}

	/**
	 * For one relation type, this walks each entity number and data item, resolves the item's
	 * billId to one or more business keys, and appends the item's fields to
	 * relationConfig[entity:id][relationType]. Items with an empty resolved key are logged and
	 * skipped.
	 */
	private void handleParticipantRelation(ExecutionEntity executionEntity, DynamicObject businessModel,
			JSONObject participantRelation, JSONObject relationConfig, String relationType) {
		JSONObject relation = participantRelation.getJSONObject(relationType);
		if (relation == null || relation.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Object> entry : relation.entrySet()) {
			String entityNumber = entry.getKey();
			JSONArray datas = (JSONArray) entry.getValue();
			for (Object item : datas) {
				JSONObject data = (JSONObject) item;
				JSONArray fields = data.getJSONArray(KEY_FIELDS);
				String billId = data.getString(KEY_BILLID);
				String businessKey = null;
				// All "$" characters are stripped before evaluation, so "${x}" is evaluated as
				// "{x}". The stripped form is used only when billId is not the literal execution
				// business key placeholder.
				String expression = billId.replace("$", "");
				// This exact placeholder bypasses expression evaluation and takes the business key
				// straight from the execution entity.
				if ("${execution.businessKey}".equals(billId)) {
					businessKey = executionEntity.getBusinessKey();
				} else {
					businessKey = ExpressionCalculatorUtil.parseContent(expression, businessModel, executionEntity,
							null, false);
				}
				// The KDException is created only to log its stack trace. It is not thrown, so one
				// unresolved bill skips just this item.
				if (WfUtils.isEmpty(businessKey)) {
					Exception exception = new KDException(WFErrorCode.participantParseError(),
							getNullBusinessKeyExceptionMsg(entityNumber, executionEntity.getProcessInstanceId()));
					log.error(WfUtils.getExceptionStacktrace(exception));
					continue;
				}
				// Comma-separated keys fan out. "100,200" for entity "bill" gives keys "bill:100"
				// and "bill:200", and both receive the same fields.
				String[] ids = businessKey.split(",");
				for (String id : ids) {
					String key = String.format(KEY_FORMAT, entityNumber, id);
					JSONObject config = relationConfig.getJSONObject(key);
					if (config == null) {
						config = new JSONObject();
						relationConfig.put(key, config);
					}
					JSONArray cfgs = config.getJSONArray(relationType);
					if (cfgs == null) {
						cfgs = new JSONArray();
						config.put(relationType, cfgs);
					}
					// Fields accumulate across items, so a field listed twice yields two
					// participants later.
					cfgs.addAll(fields);
				}
			}
		}
	}

	/**
	 * Adds one participant per field listed under relationType. "oneself" is written as person
	 * relation "self", and the other names pass through unchanged. An unknown type adds nothing.
	 */
	private void addPersonRelationParticipants(JSONArray participants, JSONObject personRelation, String relationType,
			String property) {
		JSONArray personFields = personRelation.getJSONArray(relationType);
		if (personFields == null || personFields.isEmpty()) {
			return;
		}
		for (Object personField : personFields) {
			switch (relationType) {
				case "oneself":
					participants.add(createPersonRelationSelfParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
					break;
				case "indirectSuperior":
					participants.add(createPersonRelationIndirectSuperiorParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
					break;
				case "superior":
					participants.add(createPersonRelationSuperiorParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
					break;
				case "equal":
					participants.add(createPersonRelationEqualParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
					break;
				case "subordinate":
					participants.add(createPersonRelationSubordinateParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
					break;
			}
		}
	}

	/**
	 * 人员关系-指定岗位的员工-本人
	 *
	 * @param referencePerson
	 * @return
	 */
	private JSONObject createPersonRelationSelfParticipantJson(String referencePerson, String property) {
		return createPersonRelationParticipantJson(referencePerson, "self", property);
	}

	/**
	 * 人员关系-指定岗位的员工-间接上级
	 *
	 * @param referencePerson
	 * @return
	 */
	private JSONObject createPersonRelationIndirectSuperiorParticipantJson(String referencePerson, String property) {
		return createPersonRelationParticipantJson(referencePerson, "indirectSuperior", property);
	}

	/**
	 * 人员关系-指定岗位的员工-直接上级
	 *
	 * @param referencePerson
	 * @return
	 */
	private JSONObject createPersonRelationSuperiorParticipantJson(String referencePerson, String property) {
		return createPersonRelationParticipantJson(referencePerson, "superior", property);
	}

	/**
	 * 人员关系-指定岗位的员工-同级
	 *
	 * @param referencePerson
	 * @return
	 */
	private JSONObject createPersonRelationEqualParticipantJson(String referencePerson, String property) {
		return createPersonRelationParticipantJson(referencePerson, "equal", property);
	}

	/**
	 * 人员关系-指定岗位的员工-下级
	 *
	 * @param referencePerson
	 * @return
	 */
	private JSONObject createPersonRelationSubordinateParticipantJson(String referencePerson, String property) {
		return createPersonRelationParticipantJson(referencePerson, "subordinate", property);
	}

	/**
	 * Each call draws a fresh participant id from BpmnDiffUtil. The report type is fixed to
	 * "admin_org" for every person relation participant.
	 */
	private JSONObject createPersonRelationParticipantJson(String referencePerson, String personRelation,
			String property) {
		JSONObject participant = new JSONObject();
		participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
		participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
		participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_PERSON);
		participant.put(KEY_PARTICIPANT_REFERENCEPERSON, referencePerson);
		participant.put(KEY_PARTICIPANT_PERSONRELATION, personRelation);
		participant.put(KEY_PARTICIPANT_REPORTTYPE, "admin_org");
		participant.put(KEY_PARTICIPANT_PROPERTY, property);
		return participant;
	}

	/**
	 * Adds one participant per field listed under the org relation type "all", "manager" or
	 * "direct". Any other type adds nothing.
	 */
	private void addOrgRelationParticipants(JSONArray participants, JSONObject orgRelation, String relationType,
			String property) {
		JSONArray orgFields = orgRelation.getJSONArray(relationType);
		if (orgFields == null || orgFields.isEmpty()) {
			return;
		}
		for (Object orgField : orgFields) {
			switch (relationType) {
				case "all":
					participants.add(createOrgRelationAllStaffParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, orgField), property));
					break;
				case "manager":
					participants.add(createOrgRelationManagerParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, orgField), property));
					break;
				case "direct":
					participants.add(createOrgRelationDirectParticipantJson(
							String.format(KEY_PARTICIPANT_ENTITYPREFIX, orgField), property));
					break;
			}
		}
	}

	/**
     * 在角色中无代码组织转化为固定人员-权限分配：组织的全部员工
     *
     * @return
     */
    private JSONObject createFixedOrgAllStaffParticipantJson(Long orgId, String property) {
        JSONObject participant = new JSONObject();
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
        participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_ORG);
        // Unlike the field-based org participants, the org is given as a fixed id in "value"
        // rather than as a referenceOrg field reference.
        participant.put(KEY_PARTICIPANT_VALUE,orgId);
        participant.put(KEY_PARTICIPANT_ORGRELATION, "all");
        participant.put(KEY_PARTICIPANT_PROPERTY, property);
        return participant;
    }

	/**
	 * 组织关系-指定组织-该组织的全部员工
	 *
	 * @param referenceOrg
	 * @return
	 */
	private JSONObject createOrgRelationAllStaffParticipantJson(String referenceOrg, String property) {
		return createOrgRelationParticipantJson(referenceOrg, "all", property);
	}

	/**
	 * 组织关系-指定组织-该组织的负责人
	 *
	 * @param referenceOrg
	 * @return
	 */
	private JSONObject createOrgRelationManagerParticipantJson(String referenceOrg, String property) {
		return createOrgRelationParticipantJson(referenceOrg, "manager", property);
	}

	/**
	 * 组织关系-指定组织-本组织直属员工
	 *
	 * @param referenceOrg
	 * @return
	 */
	private JSONObject createOrgRelationDirectParticipantJson(String referenceOrg, String property) {
		return createOrgRelationParticipantJson(referenceOrg, "direct", property);
	}

	/**
	 * Builds the same shape as the person variant, but with referenceOrg and orgRelation and no
	 * report type.
	 */
	private JSONObject createOrgRelationParticipantJson(String referenceOrg, String orgRelation, String property) {
		JSONObject participant = new JSONObject();
		participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
		participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
		participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_ORG);
		participant.put(KEY_PARTICIPANT_REFERENCEORG, referenceOrg);
		participant.put(KEY_PARTICIPANT_ORGRELATION, orgRelation);
		participant.put(KEY_PARTICIPANT_PROPERTY, property);
		return participant;
	}

	/**
	 * The localized template is loaded first, and String.format then fills in the entity number
	 * and process instance id.
	 */
	private String getNullBusinessKeyExceptionMsg(String entityNumber, Long procInstId) {
		return String.format(ResManager.loadKDString("业务主键为空，实体编码：%1$s，流程实例：%2$s",
				"NoCodeParticipantParser_1", "bos-wf-engine", new Object[] {}), entityNumber, procInstId);
	}

}
