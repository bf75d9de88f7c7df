package kd.bos.workflow.engine.impl.cmd.job;

/**
 * The workflow's own command that acquires expired jobs; only its name is used, by the
 * business-event acquire command's log.
 */
public class AcquireJobsCmd {
}
