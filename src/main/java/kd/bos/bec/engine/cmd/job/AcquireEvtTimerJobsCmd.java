/*
 * Loads event timer jobs whose due date has passed and whose lock owner matches this node's lock
 * tag, or a single space when no tag is set. Jobs come back earliest due first, up to the
 * configured query count, each wrapped as an EvtTimerJobEntityImpl with its exception message
 * reset. execute only copies loadEvtTimerJobs' result into a new list.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AcquireEvtTimerJobsCmd implements Command<List<EvtTimerJobEntity>> {
    public static final Log logger = LogFactory.getLog(AcquireEvtTimerJobsCmd.class);
    /**
     * The executor is used only in a log message here.
     */
    private final AsyncExecutor asyncExecutor;

    public AcquireEvtTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtTimerJobEntity> execute(CommandContext commandContext) {
        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();

        timerJobs.addAll(loadEvtTimerJobs(commandContext));

        return timerJobs;
    }

    /**
     * 获取计时器job
     * @param commandContext
     * @return
     */
    public List<EvtTimerJobEntity> loadEvtTimerJobs(CommandContext commandContext) {
        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();

        // "Now" comes from the engine configuration's clock rather than the system clock, so due
        // dates are compared against that clock.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        logger.info(String.format("AcquireEvtTimerJobsCmd当前时间%s", now));
        QFilter filter = new QFilter("duedate", "<=", now);
        //设置锁定的jobId需要是该节点的tag
        String lockTag = WfConfigurationUtil.getLockTag();
        // With no lock tag, only rows whose lockOwnerId is exactly one space match.
        if(WfUtils.isNotEmpty(lockTag))
            filter.and("lockOwnerId", "=", lockTag);
        else
            filter.and("lockOwnerId", "=", " ");
        logger.info(String.format("查询参数%s,%s,%s,%s", now,lockTag,BecSystemParamterUtils.getQuerytimerJobCount(),asyncExecutor.toString()));
        String selectFields = commandContext.getEvtTimerJobEntityManager().getSelectFields();

        // Earliest due dates come first, capped at the configured query count; later due jobs wait
        // for later rounds.
        DynamicObjectCollection rows = QueryServiceHelper.query("evt_timerjob", selectFields, new QFilter[] {filter}, "duedate asc",  BecSystemParamterUtils.getQuerytimerJobCount());
        StringBuilder sb = new StringBuilder();
        // A null or empty query result gives an empty list.
        if(rows != null && !rows.isEmpty()) {
            for (DynamicObject row : rows) {
                // Each row is wrapped directly, and its exception message is reset before the job
                // is returned.
                EvtTimerJobEntity timerJob = new EvtTimerJobEntityImpl(row);
                timerJob.setExceptionMessage("");
                timerJobs.add(timerJob);
                // The comma-joined ids are used only for the log line below.
                sb.append(timerJob.getId()).append(',');
            }
        }
        logger.info(String.format("查询出job%s", sb));

        return timerJobs;
    }
}
