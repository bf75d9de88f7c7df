package kd.bos.workflow.testing;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.Consumer;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobQueue;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/** Queues business-event jobs as the engine does, and plays the platform's scheduler. */
public final class QueuedJobs {

	private QueuedJobs() {
	}

	/** The context of an event on the entity's bills, with the subscription's settings (JSON). */
	public static EventDispatchContext entityEvent(String entityNumber, String subscriptionConfig, Object... businessKeys) {
		EntityEvent event = new EntityEvent();
		event.setEntityNumber(entityNumber);
		for (Object key : businessKeys) {
			// Keys are stored as strings, so numeric bill ids can be passed.
			event.getBusinesskeys().add(String.valueOf(key));
		}
		EventDispatchContext context = new EventDispatchContext();
		context.setEvent(event);
		// Settings can be written with single quotes: "{'a':'b'}" becomes {"a":"b"}. A single
		// quote inside a value is turned into a double quote as well.
		context.setSubscriptionConfig(subscriptionConfig.replace('\'', '"'));
		return context;
	}

	/** Creates the job of the service type with the job manager, lets adjust change it, stores it and queues it. */
	public static EvtJobEntity queue(String type, EventDispatchContext context, Consumer<EvtJobEntity> adjust) {
		DefaultEvtJobManager manager = new DefaultEvtJobManager(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration());
		return EngineTestSupport.run(ctx -> {
			EvtJobEntity job = manager.createCommonEvtJob(context, type);
			// adjust runs before eventSendMqdirct, so its changes are what gets stored and queued.
			adjust.accept(job);
			manager.eventSendMqdirct(Collections.singletonList(job));
			return job;
		});
	}

	/**
	 * Queues the job as created, with nothing changed.
	 */
	public static EvtJobEntity queue(String type, EventDispatchContext context) {
		return queue(type, context, job -> {
		});
	}

	/** Makes the timer jobs due, lets the scheduler run them; gives how many there were. */
	public static int runDueTimers() {
		EngineTestSupport.run(ctx -> {
			for (TimerJobEntity timer : ctx.getTimerJobEntityManager().findByQueryFilters(null)) {
				// The epoch is earlier than any current time, so every stored timer becomes due at
				// once.
				timer.setDuedate(new Date(0));
				ctx.getTimerJobEntityManager().update(timer);
			}
			return null;
		});
		// The count is taken before runAll. Timers created by the jobs that run are not counted.
		int due = EngineTestSupport.run(new AcquireTimerJobsCmd()).size();
		runAll();
		return due;
	}

	/** Lets the scheduler run the queued messages, and those their jobs queue, until none is left. */
	public static void runAll() {
		// This stops only when the queue is empty. A job that keeps queuing new messages would
		// keep it looping.
		while (JobQueue.size() > 0) {
			runNext();
		}
	}

	/** Hands the next queued message to WfJobHandler, as the platform's scheduler does; gives the message. */
	public static MessageInfo runNext() {
		MessageInfo message = JobQueue.poll();
		run(message);
		return message;
	}

	public static void run(MessageInfo message) {
		// Jobs run under this thread's current RequestContext, that is, as its user and account.
		new WfJobHandler().execute(RequestContext.get(), message, message.fetchJobInfo());
	}

	/** The job row (evt_job) with its fields, as a list of the named ones. */
	public static Object[] row(long jobId, String... fields) {
		EvtJobEntity job = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getEvtJobEntityManager().findById(jobId);
		// The values come in the order the names were given.
		return Arrays.stream(fields).map(f -> job.getDynamicObject().get(f)).toArray();
	}
}
