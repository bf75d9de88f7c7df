/*
 * Periodically purges data that belongs to finished processes. The whole run is skipped while
 * message archiving is pending, in progress or has failed. Otherwise four time-based delete
 * handlers run in a fixed order, followed by a bounded delete from `_r3` tables chosen through the
 * config center. Each handler and the `_r3` step run inside their own try block, so a failure is
 * logged and the remaining steps still run. An error thrown by the archive check itself is not
 * caught.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.handler.AbstractDeleteDatasByTimeHandler;
import kd.bos.workflow.engine.impl.handler.DeleteAddressingMsgByEvtLog;
import kd.bos.workflow.engine.impl.handler.DeleteAddressingMsgByJobRecord;
import kd.bos.workflow.engine.impl.handler.DeleteClosedJobHandler;
import kd.bos.workflow.engine.impl.handler.DeleteFailedJobHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
* <h3> 功能描述：清除已结束流程的相关数据</h3>
*/
public class DeleteFinishedProcessDatasCmd implements Command<Void> {

    private Log log = LogFactory.getLog(getClass());
    
    @Override
    public Void execute(CommandContext commandContext) {
        // When `validate` reports an archive conflict, nothing is deleted in this run.
        if(!validate()) return null;
        List<AbstractDeleteDatasByTimeHandler> handlers = new ArrayList<>(4);
        handlers.add(new DeleteAddressingMsgByJobRecord());
        handlers.add(new DeleteAddressingMsgByEvtLog());
        handlers.add(new DeleteClosedJobHandler());
        handlers.add(new DeleteFailedJobHandler());
        // Handlers run in list order; an exception in one is logged and the next still runs.
        for (AbstractDeleteDatasByTimeHandler handler : handlers) {
            try {
                log.info(String.format("key[%s]，清除数据handler开始执行！",handler.getKey()));
                handler.execute(commandContext);
            } catch (Exception e) {
                log.error(String.format("删除数据失败！原因：%s",WfUtils.getExceptionStacktrace(e)));
            }
        }
        //清理r3表数据
        try {
            log.info("deleteR3Tables，开始执行！");
            // Runs after all handlers, whether or not any of them failed.
            deleteR3Tables();
        } catch (Exception e) {
            log.error(String.format("删除r3表数据失败！原因：%s",WfUtils.getExceptionStacktrace(e)));
        }
        return null;
    }
    
    private boolean validate() {
        //当消息归档状态为 归档失败、正在归档、即将归档中，不进行删除操作
        StringBuilder sql = new StringBuilder();
        sql.append("select top 1 ");
        sql.append("fid ");
        sql.append("from t_msg_archive where fstate in ('archivefail','archiveing','archivewill')");
        // `top 1` is enough because any archive row in a conflicting state blocks the run; the
        // DataSet is closed by the try-with-resources.
        try (DataSet ds = DB.queryDataSet("DeleteFinishedProcessDatasCmd.queryArchive", DBRoute.workflow, sql.toString());)
        {
            Iterator<Row> iter = ds.iterator();
            
            if(!iter.hasNext()) {
                return true;
            }
            log.info("流程清除数据调度与归档调度冲突，本次不执行！");
            return false;
        }
    }
    
    /**
     * 定时删除r3表数据
     */
    private void deleteR3Tables() {
        // 获取开关 设置r3表是否需要删除，不开此开关，则永远只删除审计的表 t_wf_evtlog_r3
        String tables = (String) WfConfigurationUtil
            .getConfigCenterVal("workflow.schedule.deleteR3TableDatas");
        // 标明不需要删除r3
        if ("false".equals(tables)) {
            // Only the exact string `false` disables this step; any other non-empty value is
            // treated as a table list.
            log.info("Do not enable the function of regularly deleting R3 table.");
            return;
        }
        // 默认删除审计表 t_wf_evtlog_r3
        String table = "t_wf_evtlog";
        // 看是否有配置的具体表名（以逗号分隔）
        if (WfUtils.isEmpty(tables)) {
            // With no configured value, only `t_wf_evtlog_r3` is purged.
            deleteR3Table(table);
        } else {
            // Each comma-separated base name is trimmed and purged on its own. Example: `t_a, t_b`
            // purges `t_a_r3` and `t_b_r3`, and `t_wf_evtlog_r3` is then purged only if it is
            // listed.
            String[] ts = tables.split(",");
            for (int i = 0; i < ts.length; i++) {
                table = ts[i];
                deleteR3Table(table.trim());
            }
        }
    }

    /**
     * 定时删除r3表
     * 
     * @param table
     */
    private void deleteR3Table(String table) {
        String r3Table = String.format("%s_r3", table);
        // 不存在r3表不需要删除
        boolean existTable = DB.exitsTable(DBRoute.workflow, r3Table);
        // A missing `_r3` table is logged and skipped, which also covers mistyped names in the
        // configuration.
        if (!existTable) {
            log.info(String.format("table %s not exists!", r3Table));
            return;
        }
        log.info(String.format("delete tabel %s datas", r3Table));
        // r3表待删除的数据量
        int count = 0;
        // 从配置中心获取 每次删除数据的数量限制 ，默认值50000 ，例如：50000
        int limit = getEveryTimeDeleteCount();
        
        String countSql = String.format("SELECT COUNT(1) CT FROM %s;", r3Table);
        // 计算r3表数据量
        try (DataSet ds = DB.queryDataSet("wf.schedule.countR3TableDatas", DBRoute.workflow,
            countSql, null);)
        {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                // If the count query returns no row, `count` stays 0 and nothing is deleted.
                count = iter.next().getInteger("CT");
            }
        }
        log.info(String.format("There is %s data in table %s.", count, r3Table));
        // 不足1条时不删除
        int size = Math.min(count, limit);
        if (size < 1) {
            return;
        }
        List<Object[]> idList = new ArrayList<>(size);
        // 获取待删除的ID
        String sql = String.format("SELECT TOP %s FID FROM %s;", size, r3Table);
        try (DataSet ds = DB.queryDataSet("wf.schedule.queryDeleteR3TableDatas",
            DBRoute.workflow, sql, null);)
        {
         // 将ID封装成需要删除数据源
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                // 获取FID
                idList.add(new Long[] {iter.next().getLong("FID")});
            }
        }
        if (idList.isEmpty()) {
            log.info("There is no data to delete.");
            return;
        }
        String deleteSql = String.format("DELETE FROM %s WHERE FID = ?;", r3Table);
        // Deletes by FID, one parameter set per id, with 1000 passed as the batch argument.
        WfUtils.executeBatch(deleteSql, idList, 1000);
    }

    /**
     * 从配置中心获取每次删除数据的数量限制
     * 
     * @return 每次删除的数量，未配置或配置不合法时为50000
     */
    private int getEveryTimeDeleteCount() {
        int deleteCount = 50000;
        String count = (String) WfConfigurationUtil
            .getConfigCenterVal("workflow.schedule.deleteR3TableDatasCount");
        // Only 1 to 8 digits are accepted, so the value always fits an int. Example: `200` gives
        // 200, while `-5`, `abc` or a nine-digit value falls back to 50000; `0` is accepted and
        // makes the run delete nothing.
        if (count == null || !count.matches("^\\d{1,8}$")) {
            return deleteCount;
        } else {
            deleteCount = Integer.parseInt(count);
        }
        return deleteCount;
    }
}
