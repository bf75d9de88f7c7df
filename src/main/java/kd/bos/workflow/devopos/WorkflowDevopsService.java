package kd.bos.workflow.devopos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The devops indicators of this node, kept in memory: each indicator sums what is collected under
 * each of its dimensions (or keeps the last value set).
 */
public class WorkflowDevopsService {
	/**
	 * Shared by every instance, since create() makes a new service on each call. Keys are
	 * "indicator/dimValue".
	 */
	private static final Map<String, AtomicLong> INDICATORS = new ConcurrentHashMap<>();

	public static WorkflowDevopsService create() {
		return new WorkflowDevopsService();
	}

	/**
	 * ("testingMsgJobToMq", "42") gives "testingMsgJobToMq/42". A null indicator or dimension
	 * becomes the text "null".
	 */
	private static String key(String indicator, String dimValue) {
		return indicator + "/" + dimValue;
	}

	public void exceutionDataCollection(IndicatorInfo info) {
		// On a ConcurrentHashMap, computeIfAbsent makes one counter per key, so concurrent first
		// collections of a key share it. The counter starts at 0.
		AtomicLong sum = INDICATORS.computeIfAbsent(key(info.getIndicator(), info.getDimValue()), k -> new AtomicLong());
		if (info.isAccumulate()) {
			sum.addAndGet(info.getValue());
		} else {
			// Without accumulation, the value replaces whatever was summed so far.
			sum.set(info.getValue());
		}
	}

	/** The sum collected so far for the indicator under the dimension. */
	public long getIndicatorValue(String indicator, String dimValue) {
		AtomicLong sum = INDICATORS.get(key(indicator, dimValue));
		// A pair that was never collected reads as 0, not as missing.
		return sum == null ? 0L : sum.get();
	}

	/** A test message sent through the job queue came back: counted under indicator testingMsgJobToMq by its id. */
	public void finishTestingMsgJobToMq(Long jobId) {
		// A null id is counted under the dimension "null".
		exceutionDataCollection(new IndicatorInfo("testingMsgJobToMq", String.valueOf(jobId), 1, true));
	}

	/**
	 * Business-event jobs that became dead letters by a system error (type engine), not a business
	 * one, are made executable again with the configured retries and queued.
	 */
	public void repairSysErrorProcessInstance() {
		ProcessEngineConfigurationImpl cfg = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		cfg.getCommandExecutor().execute(commandContext -> {
			DefaultEvtJobManager jobManager = new DefaultEvtJobManager(cfg);
			for (EvtDeadLetterJobEntity job : cfg.getEvtDeadLetterJobEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("errorType", "=", "engine") })) {
				jobManager.moveDeadLetterJobToExecutableEvtJob(job, cfg.getAsyncExecutorNumberOfRetries());
			}
			return null;
		});
	}

	/** A created entity is counted under indicator entityCreated by its entity number. */
	public void exceutionDataCollectionFromEntity(Entity entity) {
		// The dimension is the name of the entity's data entity type.
		exceutionDataCollection(new IndicatorInfo("entityCreated", entity.getDynamicObject().getDataEntityType().getName(), 1, true));
	}
}
