/*
 * Refreshes the default dynamic config scheme of a model's latest process definition with the
 * model's current graph JSON. execute finds the newest definition for the model, then its default
 * scheme, then both graph documents. It calls UpdateDynamicConfigSchemeCmd only when every element
 * id in the model graph also appears in the scheme graph. A missing definition or default scheme
 * is logged and ends the command quietly, while a structural mismatch throws WFException.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.management.scheme.UpdateDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFException;

public class UpdateLatestProcessDefaultSchemeCmd implements Command<Void> {

    private Long modelId;
    private Log log = LogFactory.getLog(getClass());

    public UpdateLatestProcessDefaultSchemeCmd(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        QFilter[] filters = new QFilter[]{
                new QFilter("modelid", "=", modelId)
        };
        // Results are sorted by id descending, so index 0 is treated as the latest definition of
        // the model.
        List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(filters, "id", "id desc");

        if (procDefs.isEmpty()) {
            log.error(String.format("ProcessDefinitionEntity is null. modelId: %s", modelId));
            return null;
        }

        ProcessDefinitionEntity procDef = procDefs.get(0);
        Long procDefId = procDef.getId();

        filters = new QFilter[]{
                new QFilter("processdefinitionid", "=", procDefId),
                new QFilter("isdefault", "=", true)
        };

        // Only the default scheme of that latest definition is looked for; schemes of older
        // definitions are left alone.
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(filters);

        if (schemes.isEmpty()) {
            log.error(String.format("DynamicConfigSchemeEntity is null. modelId: %s, procDefId: %s", modelId, procDefId));
            return null;
        }

        ResourceEntity resource = new GetResourceByModelIdAndTypeCmd(modelId, "graph_json").execute(commandContext);

        //待更新的方案
        DynamicConfigSchemeEntity scheme = schemes.get(0);

        ResourceEntity schemeResource = commandContext.getResourceEntityManager().findById(scheme.getResourceId());

        //流程模型和流程方案中的节点和线的唯一标识是否有不一致的
        boolean result = verifyProcessStructure(resource.getData(), schemeResource.getData());
        if (!result) {
            throw new WFException(ResManager.loadKDString("流程模型与流程方案中的节点或线有差异，不允许更新。", "UpdateLatestProcessDefaultSchemeCmd_1", "bos-wf-engine", new Object[0]));
        }

        // The scheme is rewritten with the model's graph data, not with the scheme's own resource
        // data.
        new UpdateDynamicConfigSchemeCmd(scheme, resource.getData(), null).execute(commandContext);
        return null;
    }

    private boolean verifyProcessStructure(String modelData, String schemeData) {

        Set<String> modelElements = getProcessElementIds(modelData);
        Set<String> schemeElements = getProcessElementIds(schemeData);

        // The check is one-way: the scheme may hold extra elements, but every model id must be in
        // it. Example: model {a, b, c} with scheme {a, b, c, d} gives an empty difference and
        // passes, while model {a, b, e} with scheme {a, b} leaves {e} and fails.
        Sets.SetView<String> difference = Sets.difference(modelElements, schemeElements);
        return difference.isEmpty();
    }

    private Set<String> getProcessElementIds(String data) {

        JSONObject json = JSON.parseObject(data);
        // Only top-level shapes are read, so nested shapes are not collected. Data without a
        // childShapes array leaves this null and fails at size().
        JSONArray childShapes = json.getJSONArray("childShapes");
        Set<String> ret = new HashSet<>(childShapes.size());
        for(Object obj: childShapes){
            JSONObject child = (JSONObject)obj;
            // Repeated resourceIds collapse into one set entry, so only presence is compared, not
            // counts.
            ret.add(child.getString("resourceId"));
        }
        return ret;
    }
}
