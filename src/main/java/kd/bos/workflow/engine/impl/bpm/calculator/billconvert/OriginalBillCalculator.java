/*
 * Provides a bill calculator that converts nothing: it returns a successful "noConversion" result
 * only when the execution's entity number matches the entity expected at the flow's target
 * element, and throws otherwise. createBillContext copies the incoming flow's source and target
 * elements into a new context, and convert then reads the target element back from it. The check
 * depends on the target's type: for a gateway, the entity numbers of the elements feeding it must
 * include the execution's number; for an IEntitySupport element, an AutoTask or an
 * EventSupportTask, that element's entity number must equal it ignoring case.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 单据原样返回，该计算器不进行单据转换，一般用于用于节点单据与流程单据一致的情况
 * 如果转换前后单据不一致将抛异常
 *
 */
public class OriginalBillCalculator implements IBillCalculator {

    public static final String TYPE = "originalBillCalculate";

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
                                               Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        ctx.setType(TYPE);
        ctx.setTagEntityNumber(ctx.getSrcEntityNumber());
        // Without an incoming flow the context has no target element, so convert's type tests
        // match nothing and the bill counts as consistent.
        if (incomgingFlow != null) {
            ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
            ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
        }
        return ctx;
    }

    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        result.setScuess(true);
        result.setConversionType("noConversion");
        // 验证 节点单据和流程单据是否一致，即流程变化前后单据不能变化,完全一致才可以进行
        boolean nodeBillAndFlowBillConsistent = nodeBillAndFlowBillConsistent(context, execution);
        // The target's entity number is worked out again only for the error message; AutoTask and
        // EventSupportTask hold an entity id, which MetadataDao turns into a number, and any other
        // target type leaves it null in the message.
        if (!nodeBillAndFlowBillConsistent) {
            String entityNumber = null;
            if (context.getTargetFlowElement() instanceof IEntitySupport) {
                entityNumber = ((IEntitySupport) context.getTargetFlowElement()).getEntityNumber();
            }else if(context.getTargetFlowElement() instanceof AutoTask){
                entityNumber = MetadataDao.getNumberById(((AutoTask) context.getTargetFlowElement()).getEntityId());
            }
            else if(context.getTargetFlowElement() instanceof EventSupportTask){
                entityNumber = MetadataDao.getNumberById(((EventSupportTask) context.getTargetFlowElement()).getEntityId());
            }
            WFEngineException e = new WFEngineException(WFErrorCode.entityNotMatchError(),
                    new Object[]{execution.getEntityNumber(), execution.getActivityId(), entityNumber});
            // ExceptionUtil wraps the engine error together with the partly built result and the
            // target element, and that wrapper is what gets thrown.
            throw ExceptionUtil.createBillCalcExeption(e, execution, result, context.getTargetFlowElement());
        }
        // Only reached when the bills match, so a returned result is always marked successful.
        result.logInfo(ResManager.loadKDString("没有定义单据转换，可以直接离开。", "OriginalBillCalculator_1", "bos-wf-engine", new Object[0]));
        return result;
    }

    /**
     * 节点单据与流程单据一致性验证
     */
    private Boolean nodeBillAndFlowBillConsistent(BillCalculatorCtx context, ExecutionEntity execution) {
        // Starts as true, so a null target or a target of any type not tested below passes the
        // check.
        boolean isConsistent = true;
        // A gateway's own entity isn't checked; instead the entity numbers of the source elements
        // of all its incoming flows are collected from the process's BPMN model, e.g. sources with
        // entities A and B accept execution entity B but reject C.
        if (context.getTargetFlowElement() instanceof Gateway) {
            List<String> entityNumbers = new ArrayList<>();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
            // The gateway is treated as a FlowNode to reach its incoming flows.
            FlowNode targetNode = (FlowNode) context.getTargetFlowElement();
            List<SequenceFlow> sequenceFlows = targetNode.getIncomingFlows();
            for (SequenceFlow sequenceFlow : sequenceFlows) {
                String sourceRef = sequenceFlow.getSourceRef();
                FlowElement flowElement = bpmnModel.getFlowElement(sourceRef);
                if (flowElement instanceof IEntitySupport) {
                    IEntitySupport iEntitySupport = (IEntitySupport) flowElement;
                    entityNumbers.add(iEntitySupport.getEntityNumber());
                }
            }
            // With no entity-supporting source, the list is empty and the check fails; this
            // containment test is case-sensitive, unlike the equalsIgnoreCase comparisons in the
            // other branches.
            if (entityNumbers.size() <= 0 || !entityNumbers.contains(execution.getEntityNumber())) {
                isConsistent = false;
            }
        } else if (context.getTargetFlowElement() instanceof IEntitySupport &&
                !((IEntitySupport) context.getTargetFlowElement()).getEntityNumber().equalsIgnoreCase(execution.getEntityNumber())) {
            // Reached only when the numbers differ; an IEntitySupport target whose number matches
            // falls through to the AutoTask and EventSupportTask tests below.
            isConsistent = false;
        }
        else if (context.getTargetFlowElement() instanceof AutoTask) {
            // equalsIgnoreCase is called on the execution's number, so a null looked-up number
            // gives false and marks the bills inconsistent.
            String entityNum = MetadataDao.getNumberById(((AutoTask) context.getTargetFlowElement()).getEntityId());
            if (!execution.getEntityNumber().equalsIgnoreCase(entityNum)) {
                isConsistent = false;
            }
        }
        else if (context.getTargetFlowElement() instanceof EventSupportTask) {
            String entityNum = MetadataDao.getNumberById(((EventSupportTask) context.getTargetFlowElement()).getEntityId());
            if (!execution.getEntityNumber().equalsIgnoreCase(entityNum)) {
                isConsistent = false;
            }
        }
        return isConsistent;
    }
}
