/*
 * Creates one workflow model per process template of an application, then rewrites each new
 * model's stored resource so that it points at the target environment's IDs. execute first builds
 * and saves the models in a loop, filling ret (template ID to model ID) and modelTemplateMap
 * (model ID to template ID). It then reads each model's bpmnxmlid into resourceModelMap (resource
 * ID to model ID). Finally replaceEntityInfoEtc looks a resource up through both maps and passes
 * its data through EntityProcessor. Because the two maps are instance fields filled by execute,
 * replaceEntityInfoEtc only works after the model loop has run.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

/**
 * 根据模板创建流程
 *
 */
public class CreateProcessesByTemplatesCmd implements Command<Map<Long, Long>> {

    private String appId;
    private List<Long> templateIds;
    /**
     * 实体ID（旧=新）及角色ID的替换处理
     */
    private EntityProcessor entityProcessor;
    /**
     * Never null after construction, because a null entityMap becomes an empty map. The same map
     * instance is handed to the EntityProcessor, so the entity lookups here and the text
     * replacement there share one set of mappings.
     */
    private Map<String, String> entityIdRelation;
    // 资源ID = 流程ID
    private Map<Long, Long> resourceModelMap = new HashMap<>();
    /**
     * Model ID to template ID, filled in the model loop and read by replaceEntityInfoEtc to find
     * which template ID a resource still holds.
     */
    private Map<Long, Long> modelTemplateMap = new HashMap<>();
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Suffix counter for generated process numbers, seeded from the clock and incremented on each
     * call, so models made by one command get distinct numbers.
     */
    private long index = System.currentTimeMillis();

    /**
     * @param appId       应用ID
     * @param templateIds 模板ID集合
     * @param entityMap   实体ID映射，key：模板导出时的实体ID，value：目标环境的实体ID
     * @param roleMap     角色ID映射，key：模板导出时的角色ID，value：目标环境的角色ID
     */
    public CreateProcessesByTemplatesCmd(String appId,
                                         List<Long> templateIds,
                                         Map<String, String> entityMap,
                                         Map<String, String> roleMap
    ) {
        this.appId = appId;
        this.templateIds = templateIds;
        this.entityIdRelation = (entityMap != null) ? entityMap : new HashMap<>();
        this.entityProcessor = new EntityProcessor(entityIdRelation, roleMap);
    }

    @Override
    public Map<Long, Long> execute(CommandContext commandContext) {
        // 模板ID = 流程ID
        Map<Long, Long> ret = new HashMap<>(16);
        // An unknown app, or a null or empty template list, ends the command with an empty map and
        // only a log entry, so nothing is created.
        DynamicObject app = BizAppServiceHelp.getBizAppByID(appId);
        if (app == null) {
            this.log.error(String.format("invalid appId: %s", appId));
            return ret;
        }
        if (templateIds == null || templateIds.isEmpty()) {
            this.log.error("templateIds is null.");
            return ret;
        }
        this.log.info(String.format("CreateProcessesByTemplates: " +
                "appId:%s templateIds:%s " +
                "entityMap:%s roleMap:%s", appId, templateIds, this.entityIdRelation, entityProcessor.getRoleIdRelationString()));
        ret = new HashMap<>(templateIds.size());

        Date now = WfUtils.now();
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        long userId = requestContext.getCurrUserId();
        ProcTemplateEntityManager tplManager = commandContext.getProcTemplateEntityManager();
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", templateIds)};
        // Only IDs that match a stored template come back, so ret has one entry per found
        // template, not per requested ID.
        List<ProcTemplateEntity> templates = tplManager.findByQueryFilters(filters);
        ModelEntity modelEntity = null;
        List<Long> modelIds = new ArrayList<>(templates.size());
        for (ProcTemplateEntity template : templates) {
            String procNumber = generateProcNumber(template.getProcessType(), template.getEntityNumber());
            modelEntity = new ModelEntityImpl();
            modelEntity.setKey(procNumber);
            modelEntity.setBusinessId(procNumber);
            // Each model goes to the category of its own template's process type.
            // 找不到父分类，就会自动创建分类
            Long procCategoryId =
                    commandContext.getProcessCategoryEntityManager().getOrCreateCategory(null, appId, template.getProcessType());
            modelEntity.setCategory(procCategoryId);
            modelEntity.setType(template.getProcessType());
            modelEntity.setCreatorId(userId);
            modelEntity.setModifierId(userId);
            modelEntity.setOrgUnitId(orgId);
            String entityId = template.getEntityId();
            String entityNumber = template.getEntityNumber();
            // With entityMap {"A":"B"}, a template on entity A gets entity ID B and the number
            // looked up for B. A template whose entity is unmapped keeps its own ID and number.
            String newEntityId = (entityId != null) ? this.entityIdRelation.get(entityId) : null;
            if (newEntityId != null) {
                modelEntity.setEntraBillId(newEntityId);
                String newEntityNumber = this.entityProcessor.getEntityNumber(newEntityId);
                modelEntity.setEntraBill(newEntityNumber);
            } else {
                modelEntity.setEntraBillId(entityId);
                modelEntity.setEntraBill(entityNumber);
            }
            modelEntity.setName(template.getName());
            modelEntity.setApplicationId(appId);
            modelEntity.setCreateDate(now);
            Long templateId = template.getId();
            // Each model is saved immediately through CreateModelByTemplateCmd, and the returned
            // model ID is what the later resource rewrite relies on.
            Long modelId = new CreateModelByTemplateCmd(templateId, modelEntity).execute(commandContext);
            modelIds.add(modelId);
            ret.put(templateId, modelId);
            this.modelTemplateMap.put(modelId, templateId);
        }
        // Template IDs and roles are replaced even with no entity mapping; only when no template
        // was found is there nothing to replace.
        if (ret.isEmpty()) {
            return ret;
        }
        String fields = String.format("%s,%s", "id", "bpmnxmlid");
        // Only id and bpmnxmlid are loaded, because only the link from resource to model is needed
        // here.
        List<ModelEntity> models = commandContext.getModelEntityManager().findModelEntitiesByIds(modelIds, fields);
        for (ModelEntity model : models) {
            this.resourceModelMap.put(model.getBPMNXMLID(), model.getId());
        }
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        List<ResourceEntity> resources = resourceManager.findResourcesByIds(this.resourceModelMap.keySet());
        for (ResourceEntity resource : resources) {
            // 替换流程模型中的实体信息等
            replaceEntityInfoEtc(resourceManager, resource, ret);
        }
        return ret;
    }

    /**
     * The first call swaps this resource's own template ID for its model ID, along with entity and
     * role IDs. The second call swaps every template ID created by this command, so a reference to
     * a sibling template also ends up pointing at that template's new model. The updated data is
     * then persisted.
     */
    private void replaceEntityInfoEtc(ResourceEntityManager resourceManager, ResourceEntity resource, Map<Long, Long> templateModelMap) {
        String data = resource.getData();
        // 流程ID
        Long modelId = this.resourceModelMap.get(resource.getId());
        // 模板ID
        Long templateId = this.modelTemplateMap.get(modelId);
        String newData = entityProcessor.getReplacedData(data, templateId, modelId);
        newData = entityProcessor.getReplacedData(newData, templateModelMap);
        resource.setData(newData);
        resourceManager.update(resource);
    }

    /**
     * Builds a key of the form Proc_<entityNumber>_<type>_<index>. For example, BizFlow on entity
     * "abc" with index 100 gives "Proc_abc_bizflow_100". Any process type other than NoCodeFlow
     * and BizFlow maps to "audit".
     */
    private String generateProcNumber(String processType, String entityNumber) {
        String type = null;
        switch (processType) {
            case "NoCodeFlow":
                type = "nocode";
                break;
            case "BizFlow":
                type = "bizflow";
                break;
            default:
                type = "audit";
                break;
        }
        return String.format("Proc_%s_%s_%s", entityNumber, type, (this.index++));
    }
}
