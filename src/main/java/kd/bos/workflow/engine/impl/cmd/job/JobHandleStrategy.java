package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * How the jobs of one source (see JobHandleStrategyFactory) are found and changed.
 */
public interface JobHandleStrategy {

	void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

	void setSource(String source);

	/** The jobs of the route whose lock has expired while they were not finished. */
	<T extends JobEntity> List<T> findExpiredJobs(String dbKey);
}
