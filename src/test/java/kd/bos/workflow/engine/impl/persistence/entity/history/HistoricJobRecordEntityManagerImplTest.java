/*
 * Checks that copying a job entity into the job record history keeps every field. A job is given a
 * distinct value in each field, then copied and inserted through the historic job record manager
 * inside an engine command. The record is read back by id in a second command, and its fields are
 * compared with the given values in one fixed order.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.testing.EngineTestSupport;

class HistoricJobRecordEntityManagerImplTest {

	/**
	 * Lists the fields in the same order as the values array in the test, so one list comparison
	 * checks all of them. It is also called with the HistoricJobRecordEntity that was read back,
	 * so that type must be usable as a JobEntity.
	 */
	private static List<Object> fields(JobEntity job) {
		return Arrays.asList(job.getId(), job.getJobType(), job.isExclusive(), job.getExecutionId(), job.getProcessInstanceId(),
				job.getProcessDefinitionId(), job.getRetries(), job.getExceptionMessage(), job.getDuedate(), job.getRepeat(),
				job.getJobHandlerType(), job.getJobHandlerConfiguration(), job.getCreateDate(), job.getModifyDate(),
				job.getLockExpirationTime(), job.getLockOwnerId(), job.getBusinessKey(), job.getOperation(), job.getEntityNumber(),
				job.getElementId(), job.getSrcJobId(), job.getRootTraceNo(), job.getExecutor(), job.isSuccess(), job.getEndTime(),
				job.getDuration(), job.getState(), job.getSource(), job.getRootJobId(), job.getBizTraceNo(), job.getOrgUnitId(),
				job.getOrgViewId());
	}

	@Test
	void aFinishedJobIsWrittenToTheJobRecordHistory() {
		EngineTestSupport.startFreshEngine();
		JobEntity job = new JobEntityImpl();
		// Gives the entity its wf_job backing object before any field is set on it.
		job.setDynamicObject(BusinessDataServiceHelper.newDynamicObject("wf_job"));
		// One fixed instant is used for all five date fields (due date, create, modify, lock
		// expiration and end time), so the comparison never depends on the clock.
		Date at = new Date(1_700_000_000_000L);
		// Each index here matches the position of the same field in fields(), and each element's
		// type matches the cast at its setter: for example, retries is the Integer 2 and orgViewId
		// is the String "15".
		Object[] values = { 41L, "async", true, 7L, 8L, 9L, 2, "slow", at, "R/PT1M", "async-continuation", "{}", at, at, at,
				"node1", "bill-1", "audit", "bill", "usertask1", 40L, "t1", "host-a", true, at, 1500L, "completed", "wf", 39L,
				"b1", 100L, "15" };
		job.setId((Long) values[0]);
		job.setJobType((String) values[1]);
		job.setExclusive((Boolean) values[2]);
		job.setExecutionId((Long) values[3]);
		job.setProcessInstanceId((Long) values[4]);
		job.setProcessDefinitionId((Long) values[5]);
		job.setRetries((Integer) values[6]);
		job.setExceptionMessage((String) values[7]);
		job.setDuedate(at);
		job.setRepeat((String) values[9]);
		job.setJobHandlerType((String) values[10]);
		job.setJobHandlerConfiguration((String) values[11]);
		job.setCreateDate(at);
		job.setModifyDate(at);
		job.setLockExpirationTime(at);
		job.setLockOwnerId((String) values[15]);
		job.setBusinessKey((String) values[16]);
		job.setOperation((String) values[17]);
		job.setEntityNumber((String) values[18]);
		job.setElementId((String) values[19]);
		job.setSrcJobId((Long) values[20]);
		job.setRootTraceNo((String) values[21]);
		job.setExecutor((String) values[22]);
		job.setSuccess((Boolean) values[23]);
		job.setEndTime(at);
		job.setDuration((Long) values[25]);
		job.setState((String) values[26]);
		job.setSource((String) values[27]);
		job.setRootJobId((Long) values[28]);
		job.setBizTraceNo((String) values[29]);
		job.setOrgUnitId((Long) values[30]);
		job.setOrgViewId((String) values[31]);

		// Insert and lookup run as two separate commands, and the lookup finds the record by the
		// job's id 41, so the copy must keep that id.
		EngineTestSupport.run(ctx -> ctx.getHistoricJobRecordEntityManager().copyAndInsert(job));
		HistoricJobRecordEntity record = EngineTestSupport.run(ctx -> ctx.getHistoricJobRecordEntityManager().findById(41L));
		// Arrays.asList compares element by element with equals, so a value read back with another
		// type, such as an Integer where a Long was set, fails here.
		assertEquals(Arrays.asList(values), fields(record));
	}
}
