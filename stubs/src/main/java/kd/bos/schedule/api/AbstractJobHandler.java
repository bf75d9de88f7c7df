/* Stand-in for the platform's kd.bos.schedule.api.AbstractJobHandler: what the scheduler hands each
 * queued message to. */
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public abstract class AbstractJobHandler {

    public abstract void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo);
}
