package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Runs a start job (TryTriggerProcessCmd): starts the job's process definition for its bill from
 * the process's start event, with the variables of its configuration. The instance also keeps what
 * starts it again after a reject (RestartProcessListener): the definition, the scheme (0 when
 * none is given), the operation and the start variables.
 */
public class StartProcessJobHandler implements JobHandler<JobEntity> {

	public static final String TYPE = "start-process-event";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// The job's process definition must still exist, or the getId call below fails.
		ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(job.getProcessDefinitionId());
		Process process = ProcessDefinitionUtil.getProcessByProcDefId(processDefinition.getId());
		// The parsed configuration is copied, so the puts below change only this map; an empty
		// configuration gives no variables.
		Map<String, Object> variables = new HashMap<>(WfUtils.isEmpty(configuration) ? new HashMap<>() : JSON.parseObject(configuration));
		// These keys replace any value of the same name in the configuration, except wfSchemeId,
		// which the configuration may set.
		variables.put("entityNumber", job.getEntityNumber());
		variables.put("wfProcessDefineId", processDefinition.getId());
		variables.putIfAbsent("wfSchemeId", 0L);
		variables.put("wfOperation", job.getOperation());
		// The raw configuration string, not this merged map, so a restart gets only the original
		// start variables.
		variables.put("restartVariables", configuration);
		// A process without a start event fails here with IndexOutOfBoundsException; when there
		// are several, the first returned is used.
		StartEvent start = process.findFlowElementsOfType(StartEvent.class, false).get(0);
		commandContext.getProcessEngineConfiguration().getProcessInstanceHelper().createAndStartProcessInstanceWithInitialFlowElement(
				processDefinition, job.getBusinessKey(), null, start, process, variables, null, true);
	}
}
