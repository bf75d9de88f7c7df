/* Stands in for the platform's host program: it does the platform's part for the engine and no
 * more. It sets a request context and starts WorkflowEngineService; then, for the seconds the
 * system property "host.seconds" gives (0 by default), it plays the platform's scheduler: as its
 * loop begins it runs the scheduled clean once (runCleanSchedule), then it takes each message from
 * the job queue and hands it to WfJobHandler, and while the queue is empty it has the engine queue
 * its due jobs (acquireJobs). Then it stops the service. Before the start it registers the services
 * that the engine calls, as the platform would have them deployed (registerServices). */
package kd.bos.host;

import java.util.List;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.bec.engine.cmd.job.AcquireEvtJobsCmd;
import kd.bos.bec.engine.cmd.job.AcquireEvtTimerJobsCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.NoCodeRuntimeServiceImpl;
import kd.bos.rpa.RpaService;
import kd.bos.schedule.api.JobQueue;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.cmd.history.DeleteFinishedProcessDatasCmd;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.service.impl.EventServiceImpl;
import kd.bos.workflow.service.impl.WorkflowEngineService;

public class HostExample {
    private static final Log LOG = LogFactory.getLog(HostExample.class);

    public static void main(String[] args) throws InterruptedException {
        RequestContext rc = RequestContext.getOrCreate();
        rc.setAccountId(System.getProperty("host.account", "default"));
        rc.setTenantId(System.getProperty("host.tenant", "default"));
        rc.setCurrUserId(Long.getLong("host.user", 1L));

        registerServices();
        WorkflowEngineService service = new WorkflowEngineService();
        service.start();
        LOG.info("host: workflow engine started = " + service.isStarted());
        long until = System.currentTimeMillis() + Long.getLong("host.seconds", 0L) * 1000L;
        if (System.currentTimeMillis() < until) {
            runCleanSchedule();
        }
        while (System.currentTimeMillis() < until) {
            MessageInfo message = JobQueue.poll();
            if (message == null) {
                acquireJobs();
                Thread.sleep(200L);
                continue;
            }
            try {
                new WfJobHandler().execute(rc, message, message.fetchJobInfo());
            } catch (RuntimeException e) {
                LOG.error("host: job message " + message.getTaskId() + " failed: " + e.getMessage());
            }
        }
        service.stop();
        LOG.info("host: workflow engine stopped");
    }

    /**
     * The platform's service discovery: the RPA control service and the no-code runtime (stand-ins
     * of other applications), and this application's (wf) own event service.
     */
    public static void registerServices() {
        DispatchServiceHelper.register("rpac", "rpacp", "RpaService", new RpaService());
        ServiceFactory.register(NoCodeRuntimeService.class, new NoCodeRuntimeServiceImpl());
        kd.bos.login.service.DispatchServiceHelper.register("wf", IEventService.class.getSimpleName(), new EventServiceImpl());
    }

    private static ProcessEngineConfigurationImpl configuration() {
        return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
    }

    /**
     * The engine's acquisition, as its acquire loop runs it: the workflow's due timer jobs and the
     * business events' due timer jobs become executable jobs, queued once their command has
     * committed; business-event jobs whose lock has expired are queued again.
     */
    public static void acquireJobs() {
        ProcessEngineConfigurationImpl cfg = configuration();
        cfg.getCommandExecutor().execute(new AcquireTimerJobsCmd());
        cfg.getCommandExecutor().execute(commandContext -> new DefaultEvtJobManager(cfg)
                .moveEvtTimerJobToExecutableJobs(new AcquireEvtTimerJobsCmd(cfg.getAsyncExecutor()).execute(commandContext)));
        List<EvtJobEntity> expired = cfg.getCommandExecutor().execute(new AcquireEvtJobsCmd(cfg.getAsyncExecutor()));
        JobUtil.sendJobToMQ(expired);
    }

    /** The platform's scheduled clean: the timing cleaners, then the finished processes' old data. */
    public static void runCleanSchedule() {
        CleanDataCalculator.create().executeRegularTimeCleaners();
        configuration().getCommandExecutor().execute(new DeleteFinishedProcessDatasCmd());
    }
}
