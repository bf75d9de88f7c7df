/*
 * Turns dead-letter jobs for the given business keys into failed jobs where their handler settings
 * call for it, then schedules all of the found jobs for deletion. One SQL query joins each job to
 * its language row for the request locale, batched over quoted business-key IN lists. The query
 * runs in a new transaction. Job IDs are collected, and a close listener on the command context
 * deletes them when the command closes. Errors are logged and rolled back but are not rethrown to
 * the caller.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.cmd.job.DeleteMovedDeadLetterJobListener;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 死信作业清理
 */
public class DeadLetterJobCleaner implements ProcessCleaner {
    
    private Log log = LogFactory.getLog(DeadLetterJobCleaner.class);
    
    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys,
                        List<Long> procInstIds) {
        // 清理死信作业
        TXHandle handle = TX.requiresNew();
        try {
            // The names come from the _L row in the current request language. A job without a row
            // for that locale is still moved and deleted, with its names left empty.
            String lang = String.valueOf(RequestContext.get().getLang());
            FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
            
            String fields = "D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, "
                    + "D.FOPERATION, D.FENTITYNUMBER, D.FTYPE, D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, D.FERRORCODE, D.FERRORTYPE, "
                    + "D.FROOTTRACENO, D.FEXCEPTIONMSG, D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO, "
                    + "DL.FNAME, DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
            
            // 查询死信作业数据，用于生成失败作业
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
            // The locale placeholder is bound from the single-element parameter array passed to
            // the batch query.
            sb.append("LEFT JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
            sb.append("WHERE D.FBUSINESSKEY IN ");
            
            List<Object> businessKeyList = new ArrayList<>(businessKeys.size());
            for (String businessKey : businessKeys) {
                // String.valueOf turns a null key into the literal 'null', and a key like O'Neil
                // becomes 'O''Neil'.
                businessKeyList.add(String.format("'%s'", String.valueOf(businessKey).replace("'", "''")));
            }
            // businessKey加引号（并转义其中的引号）后再拼接，避免查询时格式错误
            List<String> paramsAfterIn = WfUtils.formatInQueryParam(businessKeyList, 200, false);
            List<Object> deadLetterJobIds = new ArrayList<>();
            
            // The same locale parameter is used for every IN-list batch of the query.
            try (DataSet ds = WfDBUtils.batchQueryByInWithParams(sb.toString(), paramsAfterIn,
                    "wf.engine.deleteFinishedProcessDeadLetterJobs", new Object[] {lang}, true)) {
                
                Iterator<Row> iter = ds.iterator();
                Long jobId = null;
                while (iter.hasNext()) {
                    Row row = iter.next();
                    jobId = row.getLong("FID");
                    // 按处理器类型及配置判断是否需要生成失败作业
                    if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"),
                            row.getString("FHANDLERCFG"))) {
                        // The failed job is built from the same row, including the localized name
                        // columns.
                        failedJobManager.createFailedJobByDeadLetterJob(row);
                    }
                    // Every found job ID is collected, whether or not a failed job was created for
                    // it.
                    deadLetterJobIds.add(jobId);
                }
            }
            // 删除死信作业
            if (!deadLetterJobIds.isEmpty()) {
                // Deletion is deferred to the command context's close rather than done here, and
                // is only registered when at least one job was found.
                commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(deadLetterJobIds.toArray()));
            }
            
            log.info(String.format("deleteClosedJob_deleteDeadLetterJobs，执行成功！数据量[%s]", paramsAfterIn.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(
                    String.format("deleteClosedJob_deleteDeadLetterJobs出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }
}
