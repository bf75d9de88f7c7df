/*
 * Declares a contract for objects that keep attribute change records in a map keyed by attribute
 * name. Its default method adds an AttributeModifyRecord when an already persisted entity's
 * attribute actually takes a different value.
 */
package kd.bos.workflow.engine.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * 记录对象属性的修改
 */
public interface AttributeModifyRecordWare {
    Map<String, AttributeModifyRecord> getAttributesModifyRecords();

    void clearAttributesModifyRecords();

    /**
     * 仅对已存在（id非空）的对象收集属性变更记录
     * 
     * @param entityObject 实体对象
     * @param attribute 属性名
     * @param newValue 新值
     * @param attributeModifyRecords 变更记录集合
     */
    default void gatherAttributeModifyRecord(DynamicObject entityObject, String attribute, Object newValue,
        Map<String, AttributeModifyRecord> attributeModifyRecords) {
        try {
            // Only entities with a non-empty id are tracked, so new, unsaved objects produce no
            // records.
            boolean isEntityUpdate = entityObject != null && WfUtils.isNotEmpty(Long.valueOf(entityObject.getLong("id")));
            if (entityObject != null && isEntityUpdate) {
                Object oldValue = entityObject.get(attribute);
                boolean isValueChange = true;
                if (newValue != null && oldValue != null) {
                    // Boolean, String and Long new values are compared to the old value by string
                    // form, ignoring case. For example, "ABC" against "abc" counts as unchanged,
                    // and Long 5 against an old "5" also counts as unchanged. Any other non-null
                    // type always counts as a change.
                    if (newValue instanceof Boolean || newValue instanceof String || newValue instanceof Long) {
                        String nv = String.valueOf(newValue);
                        String ov = String.valueOf(oldValue);
                        isValueChange = !nv.equalsIgnoreCase(ov);
                    }
                } else if ((newValue == null && oldValue == null)) {
                    isValueChange = false;
                } else {
                    isValueChange = true;
                }
                if (isValueChange) {
                    // A later change to the same attribute replaces the earlier record in the map.
                    attributeModifyRecords.put(attribute, new AttributeModifyRecord(attribute, oldValue, newValue));
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, and no record is added for that call.
            LogFactory.getLog(getClass()).error(WfUtils.getExceptionStacktrace(e));
        }
    }

}
