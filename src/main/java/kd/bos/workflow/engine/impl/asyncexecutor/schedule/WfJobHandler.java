/*
 * Runs workflow jobs delivered as scheduled queue messages. execute first resolves the default
 * engine configuration and records a per-minute consumption indicator. It then reads the "job" map
 * from the job parameters and either runs one of two devops maintenance actions or passes the map
 * to a JobHandleStrategy, chosen by its source, that rebuilds a JobEntity. That job runs under a
 * distributed lock keyed by its root job id, plus an optional business lock whose repeat strategy
 * decides whether a blocked job is discarded, queued for serial execution or waited for. The
 * finally block resends follow-up jobs, clears per-thread state and tidies cache markers for
 * start-process and address-process events.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Holds no instance state apart from the static logger; per-message data lives in locals of
 * execute and in the ThreadTruck store, which execute clears in its finally block.
 */
public class WfJobHandler extends AbstractJobHandler {

	private static final Log log = LogFactory.getLog(WfJobHandler.class);

	public WfJobHandler() {
	}

	/**
	 * The argument is not stored, because execute resolves the configuration from the default
	 * process engine on every call.
	 */
	@Deprecated
	public WfJobHandler(ProcessEngineConfigurationImpl processEngineConfiguration) {

	}

	@Override
	public void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo) {

		// 延迟加载processEngineConfiguration
		ProcessEngineConfigurationImpl processEngineConfiguration = null;
		// The default engine may not exist yet, so it is checked before its configuration is read.
		if (ProcessEngines.getDefaultProcessEngine() != null) {
			processEngineConfiguration = ProcessEngines.getDefaultProcessEngine()
					.getProcessEngineConfiguration();
		}
		// Without a configuration no job can run, so the message is dropped after logging.
		if (processEngineConfiguration == null) {
			log.error("流程启动失败，请联系管理员。");
			return;
		}
		if (messageInfo == null || jobInfo == null) {
			log.info("接收到的信息为空,这怎么可能？-------------");
			return;
		}

		// Every message that passes the guards is counted, before its payload is validated.
		collectConsumingJobs();

		String taskId = messageInfo.getTaskId();
		Long jobId = null;
		// The jobInfo parameter only serves the null check; the job parameters are read from the
		// one carried inside the message.
		jobInfo = messageInfo.fetchJobInfo();
		log.info(String.format("prepare to execute schedule task [%s]", taskId));
		// The start time feeds the cost figure in both the success log and the failure log.
		long start = System.currentTimeMillis();
		JobHandleStrategy strategy = null;
		// Declared outside the try block so the finally block can tidy cache entries even when
		// execution throws; they stay empty when no job was extracted.
		String businesskey = "", jobhandleType = "",
				entityNumber = "";
		try{
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonObject = (Map<String, Object>) jobInfo.getParams().get("job");
			// A "job" map is required; its jobHandlerType selects the two devops paths, and every
			// other map must carry a "source" naming its strategy.
			if (jsonObject == null) {
				log.info(String.format("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！", taskId));
			} else if ("async-devops-testmqschedule-job".equals(jsonObject.get("jobHandlerType"))) {
				// 补发消息
				WorkflowDevopsService.create().finishTestingMsgJobToMq((Long) jsonObject.get("id"));
			} else if ("async-devops-recoversyserror-job".equals(jsonObject.get("jobHandlerType"))) {
				// 修复系统错误的流程实例
				WorkflowDevopsService.create().repairSysErrorProcessInstance();
			} else {
				String source = (String) jsonObject.get("source");
				// A null strategy means the source is unknown, and only the log line in the else
				// branch below runs.
				strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
				if (strategy != null) {
					strategy.setSource(source);
					strategy.setProcessEngineConfiguration(processEngineConfiguration);
					// A null job is treated as already handled and is only logged.
					JobEntity wfJob = strategy.extraMessageToJob(jsonObject);
					if (wfJob != null) {
						jobhandleType = wfJob.getJobHandlerType();
						businesskey = wfJob.getBusinessKey();
						entityNumber = wfJob.getEntityNumber();
						RepeatJobModel repeatJob = wfJob.getRepeatJobModel();
						// Registers the job with the trace info; the finally block later reads
						// getJobsAfterJobExecute from it to dispatch follow-up jobs.
						WfTraceType.getOrCreate().setJobInfo(wfJob, repeatJob);
						// Any separate storage key stays in ThreadTruck for the whole run and is
						// removed in the finally block.
						addSeparateStorageKey(wfJob);
						jobId = wfJob.getId();
						// Skips a duplicate delivery while this job id and business key are marked
						// as executing; the return still passes through the finally block.
						if (WfCacheHelper.isCurrentExecuting(wfJob.getId(), wfJob.getBusinessKey())) {
							log.info(String.format("job[%s]正在执行，因为分布式锁会失效，所以用缓存正在运行的jobId来过滤，同时减轻锁的压力，这种情况很少见！", jobId));
							return;
						}
						// Keying the lock on the root job id makes all jobs of one chain run one
						// at a time; the description includes the job id so the failure branch can
						// tell whether the holder is this same job.
						try (DLock lock = DLock.create(String.format("wf/jobexecute/%s", wfJob.getRootJobId()),
								String.format(
										ResManager.loadKDString("执行JOB[%s]", "WfJobHandler_1", "bos-wf-engine", new Object[0]),
										wfJob.getId())).fastMode()) {
							// 多次调度，注意加锁，避免重复执行
							boolean lockNotNeededOrSuccess = lock.tryLock(3000);
							if (lockNotNeededOrSuccess) {
								try {
									// Stamps the current trace id and this host on the job before
									// it runs.
									wfJob.setRootTraceNo(RequestContext.get().getTraceId());
									wfJob.setExecutor(WfUtils.getServerHost());
									// Paired with the removal in the inner finally block, so the
									// executing marker is cleared even when the run throws.
									WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(),
											wfJob.getEntityNumber());
									WfCacheHelper.removeAddressPks(wfJob.getEntityNumber(), wfJob.getBusinessKey());
									// Only running-type jobs register their business key under the
									// entity number.
									if (RuntimeUtil.isRunningJob(wfJob.getJobHandlerType())) {
										WfCacheHelper.putExecutingBusinesskeysByEntityNumber(wfJob.getBusinessKey(),
												wfJob.getEntityNumber());
										log.info(String.format("putExecutingBusinesskeysByEntityNumber[%s],businesskey[%s]", wfJob.getId(),
												wfJob.getBusinessKey()));
									}
									log.info(String.format("Job[%s][%s] is locked to execute", wfJob.getId(),
											wfJob.getRootJobId()));
									// The job runs directly on this thread when there is no repeat
									// model, the lock key is empty, or sync-run mode is on.
									if (repeatJob == null || !WfUtils.isNotEmpty(repeatJob.getLockKey())
											|| WfUtils.isSyncRun()) {
										ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
												processEngineConfiguration);
										asyncRunnable.run();
									} else {
										// 按业务锁键加锁，再按重复作业策略处理
										try (DLock tlock = DLock.create(
												String.format("wf/bizlock/%s", repeatJob.getLockKey()),
												String.format(ResManager.loadKDString("业务锁定[%1$s-%2$s]",
														"WfJobHandler_5", "bos-wf-engine", new Object[0]),
														wfJob.getId(), wfJob.getJobHandlerType()))
																.fastMode()) {
											// DISCARD waits up to 3000 for the business lock; if
											// it is not acquired, the job is dropped only when the
											// holder's description names the same handler type and
											// not this job id. Example: the holder's description
											// reads "[101-T]" and job 102 has type T, so
											// sameTypeJob is true, current is false, and job 102
											// is discarded.
											if (RepeatJobModel.JobLockedStrategy.DISCARD == repeatJob
													.getRepeatJobStrategy()) {
												boolean lockSuccess = tlock.tryLock(3000);
												if (lockSuccess) {
													ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
															processEngineConfiguration);
													asyncRunnable.run();
												} else {
													String msg = String.format(
															"Job[%s] type[%s] lockkey[%s] is locked and executing by another thread.",
															jobId, wfJob.getJobHandlerType(), repeatJob.getLockKey());
													log.info(msg);
													DLockInfo lockInfo = DLock
															.getLockInfo(String.format("wf/bizlock/%s",
																	repeatJob.getLockKey()));
													boolean sameTypeJob = lockInfo != null && lockInfo.getDesc() != null && lockInfo
															.getDesc().contains(wfJob.getJobHandlerType());
													boolean current = lockInfo != null && lockInfo.getDesc() != null
															&& lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));
													if (sameTypeJob && !current) {
														// 被其他线程锁定，抛弃当前任务
														wfJob.setState(JobStateEnum.COMPLETED.getNumber());
														String eMsg = wfJob.getExceptionMessage();
														if (WfUtils.isNotEmpty(eMsg)) {
															wfJob.setExceptionMessage(
																	eMsg + " [discard because of another job thread locked]");
														} else {
															wfJob.setExceptionMessage(
																	"[discard because of another job thread locked]");
														}
														strategy.updateJobState(wfJob, false);
														// 当前库中不存在该作业时，通知作业已完成
														boolean sameDB = QueryServiceHelper.exists("wf_job", jobId);
														if (!sameDB) {
															strategy.notifyJobFinished(wfJob);
														}
													}
												}
											} else if (RepeatJobModel.JobLockedStrategy.SERIAL == repeatJob
													.getRepeatJobStrategy()) {
												// SERIAL does not wait: on success the job runs and
												// then hands over to the next queued job; on failure
												// the job id is cached under the lock key so a later
												// holder can resend it.
												boolean lockSuccess = tlock.tryLock();
												if (lockSuccess) {
													ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
															processEngineConfiguration);
													asyncRunnable.run();
													// 处理下一个串行job
													try {
														Long nextJobId = WfCacheHelper
																.getNextSerialJob(repeatJob.getLockKey());
														if (WfUtils.isNotEmpty(nextJobId)) {
															JobEntity job = strategy.findJob(nextJobId,
																	false);
															if (job != null) {
																try {
																	// The business lock is released before resending so
																	// the next job can acquire it once its message
																	// arrives.
																	tlock.unlock();
																} catch (Exception e) {
																	log.info(String.format("unlock error %s.",
																			WfUtils.getExceptionStacktrace(e)));
																}
																JobUtil.sendJobToMQ(job);
																log.info(String
																		.format("Serial strategy lock key[%s], resend next job[%s] to mq",
																				repeatJob.getLockKey(), nextJobId));
															} else {
																//否则不处理这个nextJobId，等待超时任务的来做处理，因为很有可能是另外一个线程正在处理的这个nextJobId
																log.info(String.format("resend next job[%s] is not exist in db.", nextJobId));
															}
														} else {
															log.info("resend next job is empty.");
														}
													} catch (Exception e) {
														log.info(String.format("resend next job[%s] is errord,exception is [%s]", jobId, WfUtils.getExceptionStacktrace(e)));
													}
												} else {
													// 加入缓存
													String key = repeatJob.getLockKey();
													WfCacheHelper.putSerialJobIds(key, wfJob.getId());
													log.info(String.format("job[%s] lock key is locked,put it to cache.", wfJob.getId()));
												}
											} else {
												// Any other strategy blocks until the business lock
												// is free and then runs the job.
												tlock.lock();
												ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
														processEngineConfiguration);
												asyncRunnable.run();
											}
										}
									}
								} finally {
									// Runs whether execution succeeded or threw, so the executing
									// marker never outlives this call.
									WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(),
											wfJob.getBusinessKey());
								}
							} else {
								String msg = String.format(
										"Job[%s] is locked and executing by another thread,currentThread:[%s-%s]", jobId,
										Thread.currentThread().getId(), Thread.currentThread().getName());
								log.error(msg);
								// Reading the holder's description tells whether the lock is held
								// for this same job or for another job of the chain.
								DLockInfo lockInfo = DLock.getLockInfo(String.format("wf/jobexecute/%s", wfJob.getRootJobId()));
								// 当前线程锁是否被因为正常执行进行加锁
								boolean current = lockInfo != null && lockInfo.getDesc() != null
										&& lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));
								// If the holder's description does not contain this job's id,
								// another job of the same root chain holds the lock, and this job
								// is queued again to run once that job is done.
								if (!current) {
									log.info(String.format("job[%s] is queued again because its chain is locked", jobId));
									JobUtil.sendJobToMQ(wfJob);
								}
							}
						}
						// Reached after a run, a discard, a serial queueing or a failed chain
						// lock, but not after the early return above. In testing mode a finish
						// event is sent, and a second event is sent when the process instance has
						// a testing plan id.
						if (processEngineConfiguration.getEventDispatcher().isEnabled() && WfUtils.isTesting()) {
							processEngineConfiguration.getEventDispatcher()
									.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
											ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));
							WorkflowService service = ServiceFactory.getService(WorkflowService.class);
							if (WfUtils.isNotEmpty(wfJob.getProcessInstanceId())) {
								HistoricProcessInstanceEntity hiproinst = (HistoricProcessInstanceEntity) service
										.getRepositoryService().findEntityById(wfJob.getProcessInstanceId(),
												"wf_hiprocinst", "testingPlanId");
								if (hiproinst != null) {
									if (WfUtils.isNotEmpty(hiproinst.getTestingPlanId())) {
										processEngineConfiguration.getEventDispatcher()
												.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
														ActivitiEventType.JOB_FINISH_DOTESTINGPLAN, wfJob));
									}
								}
							}
						}
						// The cost is logged even when the job was discarded, cached or requeued.
						long end = System.currentTimeMillis();
						log.info(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId,
								(end - start)));
					} else {
						log.info(String.format("从MQ获取到的job为空，可能job已经被处理了,消息task[%s]！", taskId));
					}

				} else {
					log.info(String.format("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%s],source[%s]！",
							taskId, source));
				}
			}
		}catch(Throwable exp){
			long end = System.currentTimeMillis();
			String error = WfUtils.getExceptionStacktrace(exp);
			log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms",
					taskId, error, (end - start)));
			// 只记录异常，保证事务能自动回滚。
			if (strategy != null && WfUtils.isNotEmpty(jobId)) {
				// 在此记录异常堆栈，方便排查问题,最后一次执行。
				try {
					// A failure while saving the message is swallowed so that the original
					// throwable is the one rethrown.
					strategy.updateJobErrorMsg(jobId, error);
				} catch (Exception e2) {
					log.info(e2.getMessage());
				}
			}
			throw exp;
		}finally{
			// Follow-up jobs produced during execution are sent even when execution failed.
			if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
				// 这里注意，如果同时执行了多个JOB，job-handle需要把执行job后产生的下一个job放入其中。比如放入自定义JOB处理,JOB处理队列类型
				List<JobEntity> jobs = WfTraceType.get().getJobInfo().getJobsAfterJobExecute();
				if (jobs != null && !jobs.isEmpty()) {
					JobUtil.sendJobToMQ(jobs);
				}
			}
			// Clearing the trace info and the storage key keeps them from leaking into the next
			// message handled on this thread.
			WfTraceType.getOrCreate().clear();
			ThreadTruck.remove("separateStorageKey");
			// start-process-event，删除事件业务表头ID标识
			if ("start-process-event".equals(jobhandleType) && WfUtils.isNotEmpty(businesskey) && WfUtils.isNotEmpty(entityNumber)) {
				WfCacheHelper.removeCurrentStartProcessBusinessKey(entityNumber, businesskey);
			}
			// 因为onminutelyConsumer中也会对业务单删除，这里也通过地址池和executing表头来做
			if ("address-process-event".equals(jobhandleType) && WfUtils.isNotEmpty(businesskey) && WfUtils.isNotEmpty(jobId) && jobId != null) {
				QFilter pkFilter = new QFilter("businessKey", "=", businesskey);
				DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "id,jobhandlertype,entitynumber,srcjobId,createdate,state", new QFilter[] {pkFilter}, " createdate desc");
				if (jobs != null && !jobs.isEmpty()) {
					boolean addressSuccess = false;
					DynamicObject currentAddressJob = null;
					for (DynamicObject queryJob: jobs) {
						if (jobId.equals(queryJob.getLong("id"))) {
							currentAddressJob = queryJob;
						}
						if (jobId.equals(queryJob.getLong("srcjobId"))
								&& "start-process-event".equals(queryJob.getString("jobhandlertype"))) {
							addressSuccess = true;
							break;
						}
					}
					// Only when no start job was produced and this job's own row is COMPLETED with
					// an entity number is the executing entry for the business key removed.
					if (!addressSuccess && currentAddressJob != null) {
						String state = currentAddressJob.getString("state");
						String entitynumber = currentAddressJob.getString("entitynumber");
						if (JobStateEnum.COMPLETED.getNumber().equals(state) && WfUtils.isNotEmpty(entitynumber)) {
							WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entitynumber);
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the handler configuration as JSON and copies a non-empty "separateStorageKey" value
	 * into ThreadTruck under the same key.
	 */
	private void addSeparateStorageKey(JobEntity wfJob) {
		String configuration = wfJob.getJobHandlerConfiguration();
		if (WfUtils.isNotEmpty(configuration)) {
			Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
			if (WfUtils.isNotEmptyForMap(payload) && WfUtils.isNotEmpty((String) payload.get("separateStorageKey"))) {
				ThreadTruck.put("separateStorageKey", payload.get("separateStorageKey"));
				log.info(String.format("add separate storage key[%s]", payload.get("separateStorageKey")));
			}
		}
	}

	/**
	 * Records one entry for the asyncMessageMinutelyConsumer indicator, with the current time cut
	 * to the minute as its dimension value.
	 */
	private static void collectConsumingJobs() {
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		String dimValue = format.format(WfUtils.now());
		IndicatorInfo indicatorInfo = new IndicatorInfo("asyncMessageMinutelyConsumer", dimValue, 1, true);
		WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
	}

}
