/*
 * Finds target bills by calling a configured business plugin rather than by converting bills.
 * createBillContext stamps the context with this type and stores the flow's relationship model
 * under "relation" only when its relation type is "findByPlugin"; convert reads that entry back,
 * so it depends on a context prepared that way. convert gathers the source keys, the target entity
 * range and the plugin name, has the source entity's app call the plugin's getTargetBills, and
 * records each returned key. A call that yields no target bills ends in a KDException.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 插件计算器，使用自定义的插件计算目标单据
 *
 */
public class PluginBillCalculator implements IBillCalculator {

    public static final String TYPE = "pluginBillCalculate";

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
                                               Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();

        // With no flow or no relationship model, an untyped context with no source or target
        // element is returned.
        if (incomgingFlow == null || incomgingFlow.getBillRelationshipModel() == null) {
            return ctx;
        }

        BillRelationshipModel relationModel = incomgingFlow.getBillRelationshipModel();
        // Other relation types still get the flow's elements below, but neither the type nor the
        // "relation" entry.
        if (relationModel != null && "findByPlugin".equals(relationModel.getRelationType())) {
            ctx.setType(TYPE);
            Map<String, Object> extVars = new HashMap<String, Object>();
            extVars.put("relation", relationModel);
            ctx.setExtraVariable(extVars);
        }

        ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
        ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());

        return ctx;
    }

    @SuppressWarnings("unchecked")
    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);

        BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");
        /* 原表单 */
        String srcEntityNumber = execution.getEntityNumber();

        // 单号
        List<String> srcPks = new ArrayList<String>();
        // Keys supplied in the context take precedence; otherwise the execution's business key
        // becomes the single source key.
        if (context.getSrcPkIds() != null && !context.getSrcPkIds().isEmpty()) {
            srcPks.addAll(context.getSrcPkIds());
        } else {
            srcPks.add(execution.getBusinessKey());
        }

        /* 目标表单 */
        String targetBillRageStr = relation.getTargetBillRage();

        // An empty configured range falls back to the target element's own entity number when it
        // supports one.
        if (WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() != null
                && context.getTargetFlowElement() instanceof IEntitySupport) {
            targetBillRageStr = ((IEntitySupport) context.getTargetFlowElement()).getEntityNumber();
        }

        String plugin = relation.getPlugin();

        // The plugin setting is JSON text, and only its "value" field is passed on, e.g.
        // {"value":"x.y.Plugin"} yields "x.y.Plugin".
        if(WfUtils.isNotEmpty(plugin)) {
            JSONObject data = (JSONObject) JSONObject.parse(plugin);
            plugin = data.getString("value");
        }

        /* 插件获取结果 */
        MainEntityType dt = EntityMetadataCache.getDataEntityType(srcEntityNumber);
        // The source entity's app id selects which app's IWorkflowService runs invokeBizPlugin,
        // which is given the plugin name, the method name "getTargetBills" and the source entity
        // number, keys and target range.
        String appId = dt.getAppId();
        Object targetBills = DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                IWorkflowService.class.getSimpleName(), "invokeBizPlugin",
                new Object[] { plugin, "getTargetBills",
                        new Object[] { srcEntityNumber, srcPks, targetBillRageStr } });

        // Only a Set reply is used, its elements cast to Long keys and all recorded under the
        // range string; any other reply adds nothing.
        if (targetBills instanceof Set) {
            Set<Long> pks = (Set<Long>) targetBills;
            if (!pks.isEmpty()) {
                for (Long pk : pks) {
                    result.addTargetBill(targetBillRageStr, pk);
                }
            }
        }

        // An empty result means the plugin found no target bills, which is treated as an engine
        // error.
        if (result.getTargetBills().isEmpty()) {
            throw new KDException(WFErrorCode.engineError(), new Object[] { ResManager.loadKDString(
                    "单据计算失败，竟然没有目标单。原因%s", "BotpBillCalculator_6", "bos-wf-engine", new Object[0]) });
        }

        return result;
    }

}
