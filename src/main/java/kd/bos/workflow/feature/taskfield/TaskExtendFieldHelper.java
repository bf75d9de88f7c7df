package kd.bos.workflow.feature.taskfield;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Fills a task's business fields from its bill.
 */
public class TaskExtendFieldHelper {

	private TaskExtendFieldHelper() {
	}

	/**
	 * Sets the task's business-mapping fields (and, when extending is allowed, its extension fields)
	 * of the scope's entity (wf_task or wf_hitaskinst) to the bill's values, as the bill entity's
	 * mapping says, and keeps that mapping in bizformat. The task is not saved. Nothing changes when
	 * the bill entity has no mapping or the bill is gone.
	 */
	public static void setTaskBizField(Entity task, String scope) {
		DynamicObject taskObject = task.getDynamicObject();
		String entityNumber = taskObject.getString("entityNumber");
		Map<String, String> mapping = TaskExtendFieldUtil.getBusinessFieldMapping(entityNumber);
		// An empty mapping returns before the bill is loaded, so a bill entity without a mapping
		// costs no query.
		if (mapping.isEmpty()) {
			return;
		}
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(taskObject.getString("businessKey"), entityNumber);
		if (bill == null) {
			return;
		}
		// Task fields are looked up in the scope's entity, so a mapping key that the entity lacks
		// is skipped.
		Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(scope).getAllFields();
		boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
		for (Map.Entry<String, String> entry : mapping.entrySet()) {
			IDataEntityProperty field = fields.get(entry.getKey());
			// biz_ fields are always filled, and ext_ fields only when extending is allowed. Bill
			// properties the bill lacks are skipped.
			if (field != null && bill.containsProperty(entry.getValue()) && (TaskExtendFieldUtil.isBusinessMappingField(field)
					|| allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(field))) {
				taskObject.set(field.getName(), bill.get(entry.getValue()));
			}
		}
		// The whole mapping is stored, including the entries that were skipped above.
		taskObject.set("bizformat", SerializationUtils.toJsonString(mapping));
	}
}
