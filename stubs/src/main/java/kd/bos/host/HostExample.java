/* Stands in for the platform's host program: it does the platform's part for the engine and no
 * more. It sets a request context, starts WorkflowEngineService, keeps running for the seconds the
 * system property "host.seconds" gives (0 by default), then stops the service. */
package kd.bos.host;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
            Thread.sleep(200L);
        }
        service.stop();
        LOG.info("host: workflow engine stopped");
    }
}
