/*
 * Rewrites serialized process data, swapping old entity IDs, names and numbers, template IDs and
 * role IDs for their target-environment values. The constructor keeps the entity and role maps.
 * For the entity map it also queries the names and numbers of both old and new entities, so that
 * getReplacedData can replace those forms as well. addNullEntityIdRelation can add mappings later,
 * and those take effect in any later getReplacedData call.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 按实体ID和角色ID的映射关系替换流程数据中的相关内容
 */
public class EntityProcessor {

    /**
     * 实体ID映射关系
     * key：旧环境的实体ID
     * value：新环境的实体ID
     */
    private Map<String, String> entityIdRelation = new HashMap<>();
    /**
     * 实体ID和名称的映射关系
     */
    private Map<String, String> entityIdNameMap = new HashMap<>();
    /**
     * 实体ID和编码的映射关系
     */
    private Map<String, String> entityIdNumberMap = new HashMap<>();
    /**
     * 角色ID映射关系
     * key：导出时环境的角色ID
     * value：导入时环境的角色ID
     *
     */
    private Map<String, String> roleIdRelation = new HashMap<>();
    /**
     * The three quoting forms a value is matched in: plain double quotes, backslash-escaped double
     * quotes as found inside an embedded string, and single quotes. Each is used both as the regex
     * and as the replacement.
     */
    private static final String TPL = "\"%s\"";
    private static final String SLASHTPL = "\\\\\"%s\\\\\"";
    private static final String SINGLEQUOTTPL = "'%s'";
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * A null or empty map leaves the matching field as an empty map, so the replacement loops
     * simply do nothing. The entity query runs only when there is at least one entity mapping.
     */
    public EntityProcessor(Map<String, String> entityIdRelation, Map<String, String> roleIdRelation) {
        if (entityIdRelation != null && !entityIdRelation.isEmpty()) {
            this.entityIdRelation = entityIdRelation;
            initEntityInfo();
        }
        if (roleIdRelation != null && !roleIdRelation.isEmpty()) {
            this.roleIdRelation = roleIdRelation;
        }
    }

    /**
     * Queries both old and new entity IDs in one pass. If none are found, the name and number maps
     * stay empty, and only bare IDs will be replaced.
     */
    private void initEntityInfo() {
        Set<String> entityIds = new HashSet<>(this.entityIdRelation.keySet());
        entityIds.addAll(this.entityIdRelation.values());
        QFilter[] filters = new QFilter[]{new QFilter("dentityid", "in", entityIds)};
        DynamicObjectCollection entities = QueryServiceHelper.query("bos_entityobject", "name,number,dentityid", filters);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        int size = entities.size();
        this.entityIdNameMap = new HashMap<>(size);
        this.entityIdNumberMap = new HashMap<>(size);
        for (DynamicObject entity : entities) {
            String entityId = entity.getString("dentityid");
            String number = entity.getString("number");
            String name = entity.getString("name");
            this.entityIdNameMap.put(entityId, name);
            this.entityIdNumberMap.put(entityId, number);
        }
    }

    /**
     * 根据实体ID映射关系，替换字符串中的相关内容
     *
     * @param data  替换前的字符串
     * @param id    替换前的内容
     * @param newId 替换后的内容
     * @return 替换后的字符串
     */
    public String getReplacedData(String data, Long id, Long newId) {
        // For every entity mapping, the ID is replaced in all three quoting forms, the name only
        // in double quotes, and the number in all three. A pair is skipped when the old value is
        // empty or the new one is null.
        for (Map.Entry<String, String> entry : this.entityIdRelation.entrySet()) {
            String entityId = entry.getKey();
            String newEntityId = entry.getValue();
            String entityName = this.entityIdNameMap.get(entityId);
            String newEntityName = this.entityIdNameMap.get(newEntityId);
            String entityNumber = this.entityIdNumberMap.get(entityId);
            String newEntityNumber = this.entityIdNumberMap.get(newEntityId);
            // Values are quoted into the regex patterns and replacements, so an ID, name or number
            // is matched and written literally whatever characters it holds.
            if (WfUtils.isNotEmpty(entityId) && newEntityId != null) {
                entityId = Pattern.quote(entityId);
                newEntityId = Matcher.quoteReplacement(newEntityId);
                data = data.replaceAll(String.format(TPL, entityId), String.format(TPL, newEntityId));
                // The doubled backslashes make the regex match a literal backslash and make the
                // replacement write one back. So \"id\" becomes \"newId\".
                data = data.replaceAll(String.format(SLASHTPL, entityId), String.format(SLASHTPL, newEntityId));
                data = data.replaceAll(String.format(SINGLEQUOTTPL, entityId), String.format(SINGLEQUOTTPL, newEntityId));
            }
            if (WfUtils.isNotEmpty(entityName) && newEntityName != null) {
                entityName = Pattern.quote(entityName);
                newEntityName = Matcher.quoteReplacement(newEntityName);
                data = data.replaceAll(String.format(TPL, entityName), String.format(TPL, newEntityName));
            }
            if (WfUtils.isNotEmpty(entityNumber) && newEntityNumber != null) {
                entityNumber = Pattern.quote(entityNumber);
                newEntityNumber = Matcher.quoteReplacement(newEntityNumber);
                data = data.replaceAll(String.format(TPL, entityNumber), String.format(TPL, newEntityNumber));
                data = data.replaceAll(String.format(SLASHTPL, entityNumber), String.format(SLASHTPL, newEntityNumber));
                data = data.replaceAll(String.format(SINGLEQUOTTPL, entityNumber), String.format(SINGLEQUOTTPL, newEntityNumber));
            }
        }
        // Replaces only the double-quoted form of the template ID with the model ID.
        if (WfUtils.isNotEmpty(id) && WfUtils.isNotEmpty(newId)) {
            data = data.replaceAll(String.format(TPL, id), String.format(TPL, newId));
        }
        for (Map.Entry<String, String> entry : this.roleIdRelation.entrySet()) {
            String roleId = entry.getKey();
            String newRoleId = entry.getValue();
            if (WfUtils.isNotEmpty(roleId) && WfUtils.isNotEmpty(newRoleId)) {
                // Only '+' is escaped in the role ID, and the new role ID is used as the
                // replacement without quoting. Role IDs are also replaced only in the
                // double-quoted and backslash-quoted forms.
                roleId = roleId.replaceAll("\\+", "\\\\+"); // 按照正则替换的方式加上一个转义字符
                data = data.replaceAll(String.format(TPL, roleId), String.format(TPL, newRoleId));
                data = data.replaceAll(String.format(SLASHTPL, roleId), String.format(SLASHTPL, newRoleId));
            }
        }
        return data;
    }

    /**
     * 根据ID映射关系，替换字符串中的相关内容
     *
     * @param data  替换前的字符串
     * @param idMap 替换前和替换后的内容
     * @return 替换后的字符串
     */
    public String getReplacedData(String data, Map<Long, Long> idMap) {
        // Each key is replaced by its value in double quotes, one entry after another on the
        // running result.
        for (Map.Entry<Long, Long> entry : idMap.entrySet()) {
            Long id = entry.getKey();
            Long newId = entry.getValue();
            data = data.replaceAll(String.format(TPL, id), String.format(TPL, newId));
        }
        return data;
    }

    /**
     * 记录目标实体ID为空的映射关系
     *
     * @param entityNumber 实体编码
     * @param entityId     实体ID
     */
    public void addNullEntityIdRelation(String entityNumber, String entityId) {
        // Maps the entity to "" and registers "" with an empty name and number. As a result,
        // getReplacedData also blanks this entity's old number and display name. If the metadata
        // lookup throws, the name is left unset and only the ID and number are replaced.
        this.entityIdRelation.put(entityId, "");
        this.entityIdNumberMap.put(entityId, entityNumber);
        this.entityIdNumberMap.put("", "");
        this.entityIdNameMap.put("", "");
        try {
            String entityName = String.valueOf(EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName());
            this.entityIdNameMap.put(entityId, entityName);
        } catch (Exception e) {
            this.log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    public String getNewEntityId(String entityId) {
        return this.entityIdRelation.get(entityId);
    }

    /**
     * Returns null for an entity that was not found by the metadata query and was not added
     * through addNullEntityIdRelation.
     */
    public String getEntityNumber(String entityId) {
        return this.entityIdNumberMap.get(entityId);
    }

    public String getEntityName(String entityId) {
        return this.entityIdNameMap.get(entityId);
    }

    public String getEntityIdRelationString() {
        return String.valueOf(this.entityIdRelation);
    }

    public String getRoleIdRelationString() {
        return String.valueOf(this.roleIdRelation);
    }

}
