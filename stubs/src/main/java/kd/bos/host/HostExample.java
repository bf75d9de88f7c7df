/* Stands in for the platform's host program: it does the platform's part for the engine and no
 * more. It sets a request context and starts WorkflowEngineService; then, for the seconds the
 * system property "host.seconds" gives (0 by default), it plays the platform's scheduler: it takes
 * each message from the job queue and hands it to WfJobHandler, and while the queue is empty it
 * has the engine queue its due timer jobs (AcquireTimerJobsCmd). Then it stops the service. */
package kd.bos.host;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobQueue;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.service.impl.WorkflowEngineService;

public class HostExample {
    private static final Log LOG = LogFactory.getLog(HostExample.class);

    public static void main(String[] args) throws InterruptedException {
        RequestContext rc = RequestContext.getOrCreate();
        rc.setAccountId(System.getProperty("host.account", "default"));
        rc.setTenantId(System.getProperty("host.tenant", "default"));
        rc.setCurrUserId(Long.getLong("host.user", 1L));

        WorkflowEngineService service = new WorkflowEngineService();
        service.start();
        LOG.info("host: workflow engine started = " + service.isStarted());
        long until = System.currentTimeMillis() + Long.getLong("host.seconds", 0L) * 1000L;
        while (System.currentTimeMillis() < until) {
            MessageInfo message = JobQueue.poll();
            if (message == null) {
                ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor().execute(new AcquireTimerJobsCmd());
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
}
