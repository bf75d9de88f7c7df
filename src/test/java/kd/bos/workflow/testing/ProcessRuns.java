package kd.bos.workflow.testing;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** Deploys processes for a bill's entity and operation, and starts them as the engine does. */
public final class ProcessRuns {

	/**
	 * Holds only static helpers.
	 */
	private ProcessRuns() {
	}

	/** Deploys the model as the process of the entity's operation; gives the definition id. */
	public static long deploy(String graphJson, String entityNumber, String operation) {
		// The resource row holds the graph JSON. The definition row points at it and ties the
		// process to the entity and the operation that start it.
		long resourceId = TestRows.insert("wf_resource", "type", "graph_json", "data", graphJson);
		return TestRows.insert("wf_processdefinition", "resourceId", resourceId, "entityNumber", entityNumber, "operation", operation);
	}

	/**
	 * Starts the bill's process: TryTriggerProcessCmd gives the start jobs, which are stored and
	 * queued after the command, as its callers do; then the scheduler runs the queued jobs.
	 */
	public static List<JobEntity> start(String entityNumber, long billId, String operation, Map<String, Object> variables) {
		// The bill is loaded before the engine command runs and is handed to it as a one-element
		// array.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
		List<JobEntity> jobs = EngineTestSupport.run(ctx -> {
			List<JobEntity> created = new TryTriggerProcessCmd(new DynamicObject[] { bill }, operation, variables).execute(ctx);
			// The command only gives the jobs. They are stored in the same run, and only after it
			// returns are they sent to the queue.
			created.forEach(ctx.getJobEntityManager()::insert);
			return created;
		});
		JobUtil.sendJobToMQ(jobs);
		// This also runs the jobs that the start jobs queue.
		QueuedJobs.runAll();
		return jobs;
	}

	/** The user completes the bill's open task with the decision, through TaskHelper, and the scheduler runs what it queued; gives the task's id. */
	public static long complete(long billId, long userId, String decision) {
		RequestContext context = RequestContext.get();
		long currentUser = context.getCurrUserId();
		// The task is completed as userId. The finally block puts the previous user back even when
		// completion throws.
		context.setCurrUserId(userId);
		try {
			return EngineTestSupport.run(ctx -> {
				// Throws when the bill has no task. When it has several, the first one returned is
				// used.
				TaskEntity task = ctx.getTaskEntityManager().findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", String.valueOf(billId)) }).get(0);
				ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(task, decision, new LocaleString(decision));
				return task.getId();
			});
		} finally {
			context.setCurrUserId(currentUser);
			// This runs in finally, so queued jobs run even after a failed completion, and they
			// run as the restored user.
			QueuedJobs.runAll();
		}
	}

	/** The rows of the entity with the value, in the order made, with the fields. */
	public static List<DynamicObject> rows(String entityNumber, String fields, String property, Object value) {
		// Rows are sorted by id.
		return QueryServiceHelper.query(entityNumber, fields, new QFilter[] { new QFilter(property, "=", value) }, "id");
	}
}
