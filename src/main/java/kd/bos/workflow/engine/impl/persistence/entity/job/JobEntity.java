package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * An executable job: where it is stored (its source), its state, its lock, and how its run ended.
 * A job copied from a timer or dead-letter job keeps the original's id as its root job id.
 */
public interface JobEntity extends AbstractJobEntity, ExecuteJob {

	/**
	 * On insert, an empty root job id is set to the job's own id.
	 */
	Long getRootJobId();

	void setRootJobId(Long rootJobId);

	/**
	 * Values are numbers of JobStateEnum; insert sets CREATED when empty.
	 */
	void setState(String state);

	/** Where the job is stored, see JobHandleStrategyFactory. */
	String getSource();

	void setSource(String source);

	/**
	 * Insert keeps a create date already set.
	 */
	void setCreateDate(Date createDate);

	Date getModifyDate();

	/**
	 * Insert always overwrites this with the insert time.
	 */
	void setModifyDate(Date modifyDate);

	Date getLockExpirationTime();

	void setLockExpirationTime(Date lockExpirationTime);

	void setExecutor(String executor);

	boolean isSuccess();

	void setSuccess(boolean success);

	Date getEndTime();

	void setEndTime(Date endTime);

	Long getDuration();

	void setDuration(Long duration);

	Long getOrgUnitId();

	void setOrgUnitId(Long orgUnitId);

	String getOrgViewId();

	void setOrgViewId(String orgViewId);

	/** How the job runs beside jobs of the same lock key (its repeat field), or null. */
	RepeatJobModel getRepeatJobModel();
}
