package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.IProcessStarter;
import kd.bos.workflow.engine.timing.TimingStartProcessParam;

/**
 * Runs a timer start when its timer job falls due: the starter class (IProcessStarter) its
 * configuration names ({"processStarter": class name}) starts the job's process definition from
 * the job's start element.
 */
public class TimerStartProcessJobHandler implements JobHandler<JobEntity> {

	public static final String TYPE = "timer-start-process";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// The class named under processStarter must implement IProcessStarter, or this cast fails
		// with ClassCastException.
		IProcessStarter starter = (IProcessStarter) TypesContainer.createNewInstance(JSON.parseObject(configuration).getString("processStarter"));
		// The starter gets the job's command context, so the process it starts is part of the
		// job's command.
		starter.startProcess(commandContext, new TimingStartProcessParam(
				commandContext.getProcessDefinitionEntityManager().findById(job.getProcessDefinitionId()), job.getElementId()));
	}
}
