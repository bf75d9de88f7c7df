/*
 * Creates business-event async jobs and moves them between the executable, timer and dead-letter
 * job stores. The create methods build an EvtJobEntity with default settings and lock properties.
 * They then serialize a payload, which includes a dump of the current RequestContext, into the
 * job's handler configuration. The move methods copy fields through copyJobInfo, which keeps one
 * root id across stores, and guard against duplicates with existence checks and cache locks. Each
 * then inserts the target, deletes the source and, for newly executable jobs, registers an
 * EventDispatchJobsListener that dispatches them when the current command context closes.
 */
package kd.bos.bec.engine.asyncexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.AbstractEvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.workflow.devopos.WFDevopsUtils;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.jobexecutor.EventDispatchJobsListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WfTraceType;

/**
 * 业务事件异步任务管理类
 *
 */
public class DefaultEvtJobManager implements EvtJobManager {
    //日志
    protected static Log logger = LogFactory.getLog(DefaultEvtJobManager.class);

    //引擎配置
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * Leaves processEngineConfiguration null, and most methods here read it to reach the entity
     * managers and retry settings, so it has to be assigned before those methods run.
     */
    public DefaultEvtJobManager() {
    }

    public DefaultEvtJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * Looked up from the configuration on every call rather than cached, so it always reflects the
     * executor the configuration currently holds.
     */
    protected AsyncExecutor getAsyncExecutor()
    {
        return processEngineConfiguration.getAsyncExecutor();
    }



    /**
     * Defaults are filled before JobUtil applies the lock properties. Both create methods call
     * this with exclusive set to false and differ only in the handler type they pass.
     */
    protected EvtJobEntity internalCreateLockedAsyncEventJob(boolean exclusive, String jobType) {
        EvtJobEntity asyncJob = processEngineConfiguration.getEvtJobEntityManager().create();
        fillDefaultAsyncJobInfo(asyncJob, exclusive, jobType);

        JobUtil.setJobLockProperty(asyncJob, processEngineConfiguration, getAsyncExecutor());

        return asyncJob;
    }

    /**
     * The job type is fixed to "event", and the jobType argument becomes the handler type. When
     * the current trace is already running a job, that job's id is stored as srcJobId, which links
     * the new job to the job that spawned it.
     */
    protected void fillDefaultAsyncJobInfo(EvtJobEntity jobEntity, boolean exclusive, String jobType) {
        jobEntity.setJobType("event");
        jobEntity.setRetries(this.processEngineConfiguration.getAsyncExecutorNumberOfRetries());
        jobEntity.setExclusive(exclusive);
        jobEntity.setJobHandlerType(jobType);

        if(null != WfTraceType.getOrCreate().getJobInfo()){
            jobEntity.setSrcJobId(WfTraceType.getOrCreate().getJobInfo().getCurrentJobId());
        }
    }

    /**
     * 将追踪信息填充到任务实体信息中
     * @param jobEntity
     */
    private void fillPayload(EvtJobEntity jobEntity, Map<String, Object> payload) {
        // A null payload is replaced with a fresh map, so the request context is still serialized.
        // A non-null payload is written into directly, so the caller's map gains the
        // "_requestContext_" entry.
        if(payload == null){
            payload = new HashMap<>();
        }
        // RequestContext.get() is dereferenced without a check here and again for the trace id, so
        // this must run inside a request.
        RequestContext requestContext = RequestContext.get();
        Map<String, Object> context = WfUtils.dumpRequestContext(requestContext);
        String multiLang = requestContext.getLang().toString();
        context.put("srcLang",multiLang);

        // Only compensation jobs get an extra "lang" entry. Every job gets "srcLang", both taken
        // from the current request language.
        if ("async-compensationTaskJob".equals(jobEntity.getJobHandlerType())) {//补偿任务也要携带语言
            context.put("lang", requestContext.getLang().toString());
        }
        payload.put("_requestContext_", context);
        // Serialization happens after every key has been added, so anything put into the payload
        // after this line would not reach the stored configuration.
        jobEntity.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));


        jobEntity.setSource(JobHandleStrategyFactory.getWFSource());
        jobEntity.setState(JobStateEnum.CREATED.getNumber());

        jobEntity.setRootTraceNo(RequestContext.get().getTraceId());
        // The business trace number is copied only when the payload carries a "biztraceno" entry.
        // The root trace number always comes from the current request.
        Object bizTraceNo = payload.get("biztraceno");
        if(bizTraceNo != null){
            jobEntity.setBizTraceNo(bizTraceNo.toString());
        }
    }

    @Override
    public EvtJobEntity createEventDispatchJob(Map<String, Object> params, Map<String, Object> variable) {
        // The handler type is "async-event-dispatch", and the job is non-exclusive.
        EvtJobEntity jobEntity = internalCreateLockedAsyncEventJob(false, "async-event-dispatch");
        // A non-null params map is used as the payload itself, so the keys added below also appear
        // in the caller's map.
        Map<String, Object> payload = params == null ? new HashMap<String, Object>() : params;

        String traceId = RequestContext.get().getTraceId();
        // These are the events already handled for this trace id. They travel with the job so the
        // dispatch can tell which events were processed synchronously.
        String eventBizKeys[] = EvtCacheHelper.getSourceEvtsByTrace(traceId);

        //设置同步处理的业务事件到任务参数中
        if (null != eventBizKeys && eventBizKeys.length > 0) {
            // Each key is prefixed with a comma and the leading comma is dropped, for example keys
            // a and b give ",a,b" and then "a,b". A single empty key gives "," (length 1), and
            // nothing is stored.
            StringBuilder bizKeyLine = new StringBuilder();
            for (String evtBizKey : eventBizKeys) {
                bizKeyLine.append(',').append(evtBizKey);
            }
            if (bizKeyLine.length() > 1) {
                payload.put("eventBizkeyLine", bizKeyLine.substring(1));
            }
        }

        String eventNumber = (String)payload.get("eventNumber");
        if(WfUtils.isNotEmpty(eventNumber)) {
            Long id=null;
            if(payload.get("eventParamsId")!=null){
                // eventParamsId is read as a String and parsed as a long, so a value of any other
                // type or text fails here.
                id = Long.valueOf((String)payload.get("eventParamsId"));
            }
            // With no id given, the event record is loaded by number, and its id becomes the job's
            // process instance id.
            if(WfUtils.isEmpty(id)){
                QFilter filter = new QFilter("number", "=",eventNumber);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("evt_event","number,id,source,entity,passoperparam",new QFilter[]{filter});
                jobEntity.setProcessInstanceId(obj.getLong("id"));
                Boolean passoperparam = (Boolean)obj.get("passoperparam");
                // Operation parameters are attached only when the event's passoperparam flag is
                // true and a variable map was supplied.
                if(passoperparam!=null && passoperparam && variable!=null){
                    payload.put("becEventOperationParams",variable);
                }
                //获取eventappid
                String sourceStr=null;
                // The app number comes first from the event's source. If that is absent, it is
                // resolved through the event entity's app id and then that app's number.
                DynamicObject source = (DynamicObject)obj.get("source");
                if(null!=source){
                    sourceStr =(String) source.get("number");
                }
                if(sourceStr==null){
                    String eventEntity=null;
                    DynamicObject eventObj = (DynamicObject)obj.get("entity");
                    if(eventObj!=null){
                        eventEntity =(String) eventObj.get("number");
                    }

                    if(WfUtils.isNotEmpty(eventEntity)) {
                        String appidRes = WfCacheHelper.getAppIdByEntityNumber(eventEntity);
                        if(appidRes!=null){
                            sourceStr= BizAppServiceHelp.getAppNumByAppId(appidRes);
                        }
                    }
                }
                // Storing the app number in the payload as well as on the entity lets later moves
                // recover it from the handler configuration JSON.
                if(sourceStr!=null){
                    jobEntity.setAppNumForSubApp(sourceStr);
                    payload.put("appNumForSubApp",sourceStr);
                    logger.info(String.format("operateAppId--[%s]",sourceStr));
                }
            }else {
                // A supplied eventParamsId skips the record lookup. Its value is used directly,
                // and the app number is taken only from the payload.
                jobEntity.setProcessInstanceId(id);
                String sourceStr = (String)payload.get("appNumForSubApp");
                if(WfUtils.isNotEmpty(sourceStr)){
                        jobEntity.setAppNumForSubApp(sourceStr);
                        logger.info(String.format("customAppId--[%s]",sourceStr));
                    }
            }
        }
        // Runs last so that the bizkey line, the operation params and the app number added above
        // are all serialized.
        fillPayload(jobEntity, payload);

        return jobEntity;
    }

    @Override
    public EvtJobEntity createCommonEvtJob(EventDispatchContext context, String type) {
        // fillPayload sets the source, CREATED state and trace numbers. Its serialized
        // configuration is then replaced below by the serialized dispatch context.
        EvtJobEntity jobEntity = internalCreateLockedAsyncEventJob(false, type);
        fillPayload(jobEntity, null);

        RequestContext requestContext = RequestContext.get();
        // The dispatch context carries its own fresh request-context dump. "srcLang" is added to
        // it only when the context already has one.
        Map<String, Object> requiredContext = WfUtils.dumpRequestContext(requestContext);
        // 兼容context中的srcLang
        if (context.getSrcLang() != null) {
            requiredContext.put("srcLang", context.getSrcLang());
        }
        context.set_requestContext_(requiredContext);

        jobEntity.setJobHandlerConfiguration(SerializationUtils.toJsonString(context));

        return jobEntity;
    }

    @Override
    public EvtTimerJobEntity moveEvtJobToTimerJob(AbstractEvtJobEntity job) {
        EvtTimerJobEntity timerJob = createTimerJobFromOtherJob(job);

        // The timer job receives the root job id of an executable source (see copyJobInfo).
        // Checking that id therefore finds a timer already created for the same root job, and in
        // that case no insert happens and null is returned.
        Long id = job instanceof EvtJobEntity ? ((EvtJobEntity) job).getRootJobId() : job.getId();
        if (QueryServiceHelper.exists("evt_timerjob", id)) {
            return null;
        }
        timerJob.setRootTraceNo(job.getRootTraceNo());
        processEngineConfiguration.getEvtTimerJobEntityManager().insert(timerJob);
        return timerJob;
    }

    protected EvtTimerJobEntity createTimerJobFromOtherJob(AbstractEvtJobEntity otherJob) {
        EvtTimerJobEntity timerJob = processEngineConfiguration.getEvtTimerJobEntityManager().create();
        copyJobInfo(timerJob, otherJob);
        // A non-empty configured lock tag is set as the timer's lock owner.
        String lockTag= WfConfigurationUtil.getLockTag();
        if(WfUtils.isNotEmpty(lockTag)){
            timerJob.setLockOwnerId(lockTag);
        }

        return timerJob;
    }

    @Override
    public EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(AbstractEvtJobEntity job, Throwable exception) {
        EvtDeadLetterJobEntity deadLetterJob = createDeadLetterJobFromOtherJob(job, exception);
        // The id is resolved the same way as in the timer move, so it matches the id the
        // dead-letter entity received from copyJobInfo.
        Long id = job instanceof EvtJobEntity ? ((EvtJobEntity) job).getRootJobId() : job.getId();

        boolean ifneedRemoveLock = false;
        try {
            // A cache lock keyed by the job's string form and this operation name, with 60 as its
            // expiry argument. A result of zero or less means another caller is already moving
            // this job, so null is returned.
            if (EvtCacheHelper.putLockInc("moveEvtJobToDeadLetterJob", job.toString(), 60) <= 0) {
                logger.info(String.format("job[%s]正在被执行挂起，不再继续挂起", id));
                return null;
            }
            // Set only after the lock is taken, so the finally block releases a lock only when
            // this call acquired it.
            ifneedRemoveLock = true;
            // The strategy is chosen by job type and reports whether a dead letter with this id
            // already exists. If one does, nothing is inserted.
            ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
            boolean exist = strategy.exsitDeadLetterJob(id);
            if (exist) {
                return null;
            }

            processEngineConfiguration.getEvtDeadLetterJobEntityManager().insert(deadLetterJob);
            // Only a timer source is deleted here. Sources of other types stay in their store.
            if (job instanceof EvtTimerJobEntity) {
                processEngineConfiguration.getEvtTimerJobEntityManager().delete((EvtTimerJobEntity) job);
            }

            return deadLetterJob;
        } finally {
            if (ifneedRemoveLock) {
                EvtCacheHelper.removeLockId("moveEvtJobToDeadLetterJob", job.toString());
            }
        }
    }

    protected EvtDeadLetterJobEntity createDeadLetterJobFromOtherJob(AbstractEvtJobEntity otherJob, Throwable exception) {
        EvtDeadLetterJobEntity deadLetterJob = processEngineConfiguration.getEvtDeadLetterJobEntityManager().create();
        copyJobInfo(deadLetterJob, otherJob);
        WFEngineException wfException = null;
        if (exception != null) {
            // A non-engine exception is wrapped, and its own message is stored.
            if (!(exception instanceof WFEngineException)) {
                wfException = new WFEngineException(exception.getMessage(), exception);
                deadLetterJob.setExceptionMessage(exception.getMessage());
            } else {
                wfException = (WFEngineException) exception;
                // An engine exception stores its cause's message. With no cause, the message
                // copied from the source job by copyJobInfo is kept.
                if(exception.getCause() != null){
                    deadLetterJob.setExceptionMessage(exception.getCause().getMessage());
                }
            }
        } else {
            // A null exception gets a localized generic message, used both for the wrapper and for
            // the stored text.
            wfException = new WFEngineException(ResManager.loadKDString("未知异常", "DefaultJobManager_1", "bos-wf-engine", new Object[0]));
            deadLetterJob.setExceptionMessage(ResManager.loadKDString("未知异常", "DefaultJobManager_1", "bos-wf-engine", new Object[0]));
        }

        // The error code is optional on the exception. Type and solution are copied without a
        // check.
        if(wfException.getErrorCode() != null){
            deadLetterJob.setErrorCode(wfException.getErrorCode().getCode());
        }
        deadLetterJob.setErrorType(wfException.getType());
        deadLetterJob.setSolution(wfException.getSolution());
        deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(wfException.getCause()));

        return deadLetterJob;
    }

    @Override
    public EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity evtTimerJob, StringBuilder log) {
        if (evtTimerJob == null) {
            throw new WFEngineException("Empty timer job can not be scheduled");
        }
        // A timer row that no longer exists has already been moved or removed, so null is
        // returned.
        if (!QueryServiceHelper.exists("evt_timerjob", evtTimerJob.getId())) {
            return null;
        }
        // A distributed lock under "wf/jobexecute/<id>" means the job is executing right now. The
        // timer is left untouched, and null is returned.
        if (DLock.getLockInfo(String.format("wf/jobexecute/%s", evtTimerJob.getId())) != null) {
            logger.info(String.format("job[%s]正在被执行，但被timer扫描到了，走到这里很奇怪！", evtTimerJob.getId()));
            return null;
        }
        // The timer is not an EvtJobEntity, so copyJobInfo stores the timer id as the new job's
        // rootJobId and sets the state to CREATED.
        EvtJobEntity jobEntity = createExecutableJobFromOtherJob(evtTimerJob);
        // The app number is restored from the copied handler configuration, because copyJobInfo
        // does not copy it as a field.
        JSONObject jsonObject = JSON.parseObject(jobEntity.getJobHandlerConfiguration());
        if (jsonObject != null) {
            String appNumForSubApp = jsonObject.getString("appNumForSubApp");
            logger.info(String.format("moveEvtTimerJobToExecutableJobAppId--[%s]", appNumForSubApp));
            jobEntity.setAppNumForSubApp(appNumForSubApp);
        }
        // The timer is deleted only when the insert reports success. Dispatch is deferred to the
        // close of the current command context, which therefore must exist.
        if (processEngineConfiguration.getEvtJobEntityManager().insertJobEntity(jobEntity)) {
            processEngineConfiguration.getEvtTimerJobEntityManager().delete(evtTimerJob);

            List<EvtJobEntity> sendMqJobs = new ArrayList<>(1);
            sendMqJobs.add(jobEntity);
            Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs));
            return jobEntity;
        }
        return null;
    }

    @Override
    public EvtJobEntity moveEvtTimerJobToExecutableJobs(List<EvtTimerJobEntity> evtTimerJobs) {
        // The batch form of the single move, with each failure handled by a skip. A null entry is
        // logged instead of throwing, and rows that are missing or locked are passed over.
        List<EvtJobEntity> sendMqJobs = new ArrayList<>(evtTimerJobs.size());
        for (EvtTimerJobEntity evtTimerJob : evtTimerJobs) {
            if (evtTimerJob == null) {
                logger.info("Empty timer job can not be scheduled");
                continue;
            }
            if (!QueryServiceHelper.exists("evt_timerjob", evtTimerJob.getId())) {
                continue;
            }
            if (DLock.getLockInfo(String.format("wf/jobexecute/%s", evtTimerJob.getId())) != null) {
                logger.info(String.format("job[%s]正在被执行，但被timer扫描到了，走到这里很奇怪！", evtTimerJob.getId()));
                continue;
            }
            EvtJobEntity jobEntity = createExecutableJobFromOtherJob(evtTimerJob);
            JSONObject jsonObject = JSON.parseObject(jobEntity.getJobHandlerConfiguration());
            if (jsonObject != null) {
                String appNumForSubApp = jsonObject.getString("appNumForSubApp");
                logger.info(String.format("moveEvtTimerJobToExecutableJobAppId--[%s]", appNumForSubApp));
                jobEntity.setAppNumForSubApp(appNumForSubApp);
            }
            if (processEngineConfiguration.getEvtJobEntityManager().insertJobEntity(jobEntity)) {
                processEngineConfiguration.getEvtTimerJobEntityManager().delete(evtTimerJob);
                sendMqJobs.add(jobEntity);
            }
        }
        // All moved jobs share one listener tagged "retry". The method returns null in every case,
        // so callers reach the new jobs only through that listener.
        if (sendMqJobs.size() > 0) {
            Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs, "retry"));
        }
        return null;
    }

    /**
     * 判断是否被禁用了
     * @param appNum
     * @return
     */
    private boolean ifSuspendDueToAppDisabled(String appNum){
        // Empty app numbers and the listed workflow and event apps are never treated as disabled.
        if (WfUtils.isEmpty(appNum)||appNum.equalsIgnoreCase("wf")||appNum.equalsIgnoreCase("bec")
                ||appNum.equalsIgnoreCase("wfs")||appNum.equalsIgnoreCase("wftask")
                ||appNum.equalsIgnoreCase("bpm")) {
            return false;
        }
        // Any failure while resolving the app or its disabled status is logged, and the app is
        // treated as enabled, so lookup errors do not block reactivation.
        try {
            String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
            if(WfUtils.isEmpty(appId)){
                return false;
            }
            Set<String> disabledSet = ManageServiceHelper.getDisabledAppIds();
            if (disabledSet != null && disabledSet.contains(appId)) {
                logger.info(String.format("%s-应用被禁用，激活时不处理",appId));
                return true;
            }
        } catch (Throwable exp) {
            logger.error(WfUtils.getExceptionStacktrace(exp));
        }
        return false;
    }

    @Override
    public EvtJobEntity moveDeadLetterJobToExecutableEvtJob(EvtDeadLetterJobEntity deadLetterJobEntity, int retries) {
        // A null job or an empty id is rejected by throwing, unlike the other moves, which return
        // null.
        if (deadLetterJobEntity == null || WfUtils.isEmpty(deadLetterJobEntity.getId())) {
            throw new WFIllegalArgumentException("Null job provided");
        }
        boolean ifneedRemoveLock = false;
        try {
            // A cache lock keyed by the dead-letter id stops two callers from reactivating the
            // same job at once. The existence check below then catches a job that was already
            // moved.
            if (EvtCacheHelper.putLockInc("moveEvtDeadLetterJobToExecutableJob", deadLetterJobEntity.getId().toString(), 60) <= 0) {
                logger.info(String.format("job[%s]正在被执行，但被重新激活到了，走到这里很奇怪！", deadLetterJobEntity.getId()));
                return null;
            }
            ifneedRemoveLock = true;
            if (!QueryServiceHelper.exists("evt_deadletterjob", deadLetterJobEntity.getId())) {
                return null;
            }
            // The dead-letter id becomes the new job's rootJobId, with state CREATED.
            EvtJobEntity jobEntity = createExecutableJobFromOtherJob(deadLetterJobEntity);

            // The caller's retry count replaces the count copied from the dead letter.
            jobEntity.setRetries(retries);
            JSONObject jsonObject = JSON.parseObject(jobEntity.getJobHandlerConfiguration());
            if (jsonObject != null) {
                String appNumForSubApp = jsonObject.getString("appNumForSubApp");
                logger.info(String.format("moveDeadLetterJobToExecutableEvtJobAppId--[%s]", appNumForSubApp));
                jobEntity.setAppNumForSubApp(appNumForSubApp);
                //禁用则不处理
                if(ifSuspendDueToAppDisabled(appNumForSubApp)){
                    return null;
                }
            }
            boolean insertSuccesful = processEngineConfiguration.getEvtJobEntityManager().insertJobEntity(jobEntity);

            if (!insertSuccesful) {
                return null;
            }
            // The dead letter is removed only after the executable insert succeeds, so a failed
            // insert leaves it available for another attempt.
            processEngineConfiguration.getEvtDeadLetterJobEntityManager().delete(deadLetterJobEntity);

            List<EvtJobEntity> sendMqJobs = new ArrayList<>(1);
            sendMqJobs.add(jobEntity);
            Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs));

            //超时异步消息数据指标采集
            collectRecoverTimerJob(jobEntity);
            return jobEntity;
        }finally {
            if (ifneedRemoveLock) {
                EvtCacheHelper.removeLockId("moveEvtDeadLetterJobToExecutableJob", deadLetterJobEntity.getId().toString());
            }
        }
    }

    /**
     * 超时异步消息数据指标采集
     * @param acquiredJob
     */
    private void collectRecoverTimerJob(EvtJobEntity acquiredJob) {

        Date asyncMessageStartTime = WFDevopsUtils.getAsyncMessageStartTime();
        // A failure indicator for "becAsyncMessage" is recorded only when the job's create date is
        // later than the start time supplied by WFDevopsUtils.
        if (acquiredJob.getCreateDate().after(asyncMessageStartTime)) {

            WorkflowDevopsService.create().exceutionDataCollection(new IndicatorInfo("becAsyncMessage", "fail", -1));
        }
    }

    /**
     * 根据原有的任务实体来创建新的可执行任务实体
     * @param job 原有任务实体
     */
    protected EvtJobEntity createExecutableJobFromOtherJob(AbstractEvtJobEntity job) {
        // The source is set from the current strategy, because copyJobInfo does not copy it. Lock
        // properties are applied in the same way as at creation.
        String source = JobHandleStrategyFactory.getWFSource();
        EvtJobEntity executableJob = processEngineConfiguration.getEvtJobEntityManager().create();
        copyJobInfo(executableJob, job);
        executableJob.setSource(source);

        JobUtil.setJobLockProperty(executableJob, processEngineConfiguration, getAsyncExecutor());
        return executableJob;
    }

    /**
     * 拷贝两个任务实体中相同的属性
     * @param copyToJob
     * @param copyFromJob
     * @return
     */
    protected AbstractJobEntity copyJobInfo(AbstractEvtJobEntity copyToJob, AbstractEvtJobEntity copyFromJob) {
        copyToJob.setDuedate(copyFromJob.getDuedate());
        copyToJob.setExclusive(copyFromJob.isExclusive());
        copyToJob.setExecutionId(copyFromJob.getExecutionId());

        // Id rule: an executable source passes its rootJobId as the target id. A non-executable
        // source copied into an executable passes its id as rootJobId. Timer and dead-letter
        // entries copy the id directly. For example, executable job with root 100 → timer 100 →
        // new executable with root 100, which keeps the existence checks keyed on one id.
        if (copyFromJob instanceof EvtJobEntity) {
            copyToJob.setId(((EvtJobEntity) copyFromJob).getRootJobId());
        } else if (copyToJob instanceof EvtJobEntity) {
            ((EvtJobEntity) copyToJob).setRootJobId(copyFromJob.getId());
            ((EvtJobEntity) copyToJob).setState(JobStateEnum.CREATED.getNumber());
        } else {
            copyToJob.setId(copyFromJob.getId());
        }

        // The handler configuration is copied verbatim, so payload entries such as appNumForSubApp
        // and the request context survive every move.
        copyToJob.setJobHandlerConfiguration(copyFromJob.getJobHandlerConfiguration());
        copyToJob.setJobHandlerType(copyFromJob.getJobHandlerType());
        copyToJob.setJobType(copyFromJob.getJobType());
        copyToJob.setExceptionMessage(copyFromJob.getExceptionMessage());

        copyToJob.setProcessDefinitionId(copyFromJob.getProcessDefinitionId());
        copyToJob.setProcessInstanceId(copyFromJob.getProcessInstanceId());
        copyToJob.setRepeat(copyFromJob.getRepeat());
        copyToJob.setRetries(copyFromJob.getRetries());

        copyToJob.setBusinessKey(copyFromJob.getBusinessKey());
        copyToJob.setEntityNumber(copyFromJob.getEntityNumber());
        copyToJob.setOperation(copyFromJob.getOperation());
        copyToJob.setElementId(copyFromJob.getElementId());
        copyToJob.setExecutorServer(copyFromJob.getExecutorServer());
        copyToJob.setBizTraceNo(copyFromJob.getBizTraceNo());

        copyToJob.setRootEventInstId(copyFromJob.getRootEventInstId());
        copyToJob.setBizKey(copyFromJob.getBizKey());
        copyToJob.setSrcTraceId(copyFromJob.getSrcTraceId());
        copyToJob.setSrcJobId(copyFromJob.getSrcJobId());
        return copyToJob;
    }

    @Override
    public void eventSendMqdirct(List<EvtJobEntity> jobs) {
        // Each job is inserted without the existence or lock checks used by the move methods.
        for(EvtJobEntity job : jobs) {
            processEngineConfiguration.getEvtJobEntityManager().insert(job);
        }

        // A single listener covers the whole list and sends the jobs when the current command
        // context closes.
        Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(jobs));

    }
}
