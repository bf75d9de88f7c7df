/*
 * Starts process instances when a timer fires. The process model is loaded by definition id and
 * the start activity named in the parameter is looked up in it. A subclass then supplies the bills
 * to start from that element, and one instance is created for each bill. Each instance gets the
 * bill's entity number, the id of the first dynamic config scheme and the bill's initiator as
 * variables. Subclasses only implement the bill lookup, and startProcess drives the rest.
 */
package kd.bos.workflow.engine.timing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.exception.WFEngineException;

public abstract class AbstractProcessStarter implements IProcessStarter{

	/**
	 * Created from the runtime class, so log lines carry the concrete subclass's name.
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	
	@Override
	public void startProcess(CommandContext commandContext, TimingStartProcessParam param) { 
		ProcessDefinitionEntity processDefinition = param.getProcessDefinition();
		Long processDefinitionId = processDefinition.getId();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(processDefinitionId);
		
		String startActivityId = param.getStartActivityId();
		log.info(String.format("timer Start Process: %s, %s", processDefinitionId, startActivityId));

		//根据startActivityId构造待启动流程信息
		if(startActivityId != null) {
			FlowElement flowElement = process.getFlowElement(startActivityId, true);
			// A missing element stops the start with WFEngineException before the subclass lookup
			// is ever called.
			if (flowElement == null) {
                throw new WFEngineException("Could not find matching FlowElement for activityId " + startActivityId);
            }
			
			//根据传入参数构造对应的流程启动信息模型
			List<StartProcessBillInfo> billInfos  = getStartProcessBillInfos(processDefinition, flowElement);
			// Null and empty lists both mean nothing to start, so the scheme lookup and instance
			// creation below are skipped.
			if(billInfos == null || billInfos.isEmpty()) {
				log.info("The StartProcessBillInfos is null or empty.");
				return;
			}
			log.info(String.format("StartProcessBillInfos: %s", SerializationUtils.toJsonString(billInfos)));
			
			//启动流程
			List<DynamicConfigSchemeEntity> processSchemes = commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(processDefinitionId,false);
			// Only the first scheme returned for the definition is used, and that same id goes
			// into every instance started in the loop.
			Long schemeId = processSchemes.get(0).getId();
			ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
			for (StartProcessBillInfo billInfo : billInfos) {
				// Each bill gets its own new variables map, so values from one bill never carry
				// into the next.
				Map<String, Object> variables =new HashMap<String, Object>();
				String businessKey = billInfo.getBusinessKey();
				variables.put("entityNumber", billInfo.getEntityNumber());
				variables.put("SCHEMEID", schemeId);
				variables.put("_initiator_", billInfo.getInitiator());
				// The start element found above is passed as the initial flow element, so each
				// instance begins at that activity.
				processInstanceHelper.createAndStartProcessInstanceWithInitialFlowElement(processDefinition, businessKey, null, flowElement, process, variables, null, true);
			}
		}else {
			// Without a start activity, nothing is started and no exception is thrown; the call
			// only logs.
			log.error("startActivityId is null, Not currently supported.");
		}
	}
	
	/**
	 * 获取流程启动信息
	 */
	protected abstract List<StartProcessBillInfo> getStartProcessBillInfos(final ProcessDefinitionEntity processDefinition, final FlowElement startElement);

}
