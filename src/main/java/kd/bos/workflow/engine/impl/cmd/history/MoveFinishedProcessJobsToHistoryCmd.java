/*
 * Turns a process instance id, plus optional bill keys and entity numbers, into one wf_job filter.
 * It loads the completed jobs that filter matches, copies each into the job history through the
 * context's historic job record manager, and then deletes those same jobs by primary key.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Moves the completed jobs of a finished process to the job history: those of the process
 * instance, and those of its bills (business keys, of the entity numbers when given), such as the
 * jobs that started it.
 */
public class MoveFinishedProcessJobsToHistoryCmd implements Command<Void> {
	private final List<String> entityNumbers;
	private final List<String> businessKeys;
	private final Long procInstId;

	public MoveFinishedProcessJobsToHistoryCmd(List<String> entityNumbers, List<String> businessKeys, Long procInstId) {
		this.entityNumbers = entityNumbers;
		this.businessKeys = businessKeys;
		this.procInstId = procInstId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// The process part always applies, and the bill part is joined with OR, so a job that
		// matches either one is taken. Example: businessKeys [B1] with no entity numbers gives
		// processInstanceId = id OR businessKey in (B1), for any entity.
		QFilter ofProcess = new QFilter("processInstanceId", "=", procInstId);
		if (WfUtils.isNotEmptyForCollection(businessKeys)) {
			QFilter ofBills = new QFilter("businessKey", "in", businessKeys);
			if (WfUtils.isNotEmptyForCollection(entityNumbers)) {
				ofBills = ofBills.and(new QFilter("entityNumber", "in", entityNumbers));
			}
			ofProcess = ofProcess.or(ofBills);
		}
		DynamicObject[] jobs = BusinessDataServiceHelper.load("wf_job", null,
				new QFilter[] { ofProcess, new QFilter("state", "=", JobStateEnum.COMPLETED.getNumber()) });
		// Ids come only from the loaded rows, so the delete removes exactly the jobs that were
		// copied, and not a job that completed after the load.
		List<Object> ids = new ArrayList<>(jobs.length);
		for (DynamicObject job : jobs) {
			JobEntity jobEntity = new JobEntityImpl();
			jobEntity.setDynamicObject(job);
			commandContext.getHistoricJobRecordEntityManager().copyAndInsert(jobEntity);
			ids.add(job.getPkValue());
		}
		DeleteServiceHelper.delete("wf_job", new QFilter[] { new QFilter("id", "in", ids) });
		return null;
	}
}
