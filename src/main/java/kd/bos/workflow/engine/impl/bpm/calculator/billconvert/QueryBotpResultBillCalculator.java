/*
 * Finds bills already produced from the source bills by earlier conversions, without converting
 * anything itself. createBillContext stamps the context with this type and stores the flow's
 * relationship model under "relation" only for the relation type "queryBotpTargetBills"; convert
 * reads that entry back. convert settles a comma-separated range of target entity numbers, asks
 * BillRelationHelper for the direct target bills of the source keys, keeps those of listed
 * entities, and throws WFBillCalcException when none remain.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * <p>仅提供查询可用单据的方式获取目标单据，不提供转单功能
 *
 */
public class QueryBotpResultBillCalculator implements IBillCalculator {

    public static final String TYPE = "queryBotpResultBillCalculate";

    /**
     * Each instance gets its own logger, named after its runtime class.
     */
    protected Log logger = LogFactory.getLog(this.getClass().getName());

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
                                               Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();

        // With no flow or no relationship model, an untyped context with no source or target
        // element is returned.
        if (incomgingFlow == null || incomgingFlow.getBillRelationshipModel() == null) {
            return ctx;
        }

        BillRelationshipModel relation = incomgingFlow.getBillRelationshipModel();
        if (relation != null && "queryBotpTargetBills".equals(relation.getRelationType())) {
            ctx.setType(TYPE);
            Map<String, Object> extVars = new HashMap<String, Object>();
            extVars.put("relation", relation);
            ctx.setExtraVariable(extVars);
        }

        ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
        ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());

        return ctx;
    }

    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");

        /* 目标表单 */
        String targetBillRageStr = relation.getTargetBillRage();
        // An empty range falls back to an IEntitySupport target's entity number; for an AutoTask
        // target the else branch replaces the range with the task entity's number even when a
        // range was configured.
        if (WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() != null
                && context.getTargetFlowElement() instanceof IEntitySupport) {
            targetBillRageStr = ((IEntitySupport) context.getTargetFlowElement()).getEntityNumber();
        }
        else if(context != null && context.getTargetFlowElement() instanceof AutoTask) {
            String entityId = ((AutoTask) context.getTargetFlowElement()).getEntityId();
            targetBillRageStr = MetadataDao.getNumberById(entityId);
        }

        // If no range could be found, the query is skipped, the result stays empty and the
        // exception below is thrown.
        if (targetBillRageStr != null) {
            // 单号
            List<String> srcPks = new ArrayList<String>();
            // Keys supplied in the context take precedence; otherwise the execution's business key
            // is the only source key.
            if (context.getSrcPkIds() != null && !context.getSrcPkIds().isEmpty()) {
                srcPks.addAll(context.getSrcPkIds());
            } else {
                srcPks.add(execution.getBusinessKey());
            }
            // The returned map is keyed by target entity number, each entry holding that entity's
            // target bill keys.
            Map<String, Set<String>> targetBillMaps = BillRelationHelper.get().getDirectTargetBill(srcPks, execution.getEntityNumber(), targetBillRageStr );

            // The range is split on commas, e.g. "A,B" gives [A, B]; targets of entities outside
            // it are dropped, and so are keys equal to one of the source keys.
            List<String> targetBillRage = Arrays.asList(targetBillRageStr.split("\\,"));
            for (Map.Entry<String, Set<String>> entry : targetBillMaps.entrySet()) {
                String targetEntityNumber = entry.getKey();
                for (Object pk : entry.getValue()) {
                    if (!srcPks.contains(pk) && targetBillRage.contains(targetEntityNumber)) {
                        result.addTargetBill(targetEntityNumber, pk);
                        logger.info(String.format("targetBill[%s],targetEntityNumber[%s]", pk, targetEntityNumber));
                    }
                }
            }
        }

        // The exception carries the conversion kind, source entity and key, target range and both
        // flow element ids.
        if (result.getTargetBills().isEmpty()) {
            throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(),
                    new Object[]{"queryBotpConversion", execution.getEntityNumber(), execution.getBusinessKey(), targetBillRageStr,
                            context.getSrcFlowElement().getId(), context.getTargetFlowElement().getId(),
                            ResManager.loadKDString("单据计算失败，竟然没有目标单。", "BotpBillCalculator_5", "bos-wf-engine", new Object[0])});
        }

        return result;
    }

}
