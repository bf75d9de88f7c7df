/*
 * Stores and reads event job records in the t_evt_jobrecord table on a chosen database route.
 * insert creates the table, its primary key and its lock/state index the first time a route is
 * used, and records the route in WfCacheHelper so later calls skip the existence check.
 * findExpiredJobs uses that same cache to pick up jobs whose lock has lapsed, and both readers map
 * rows to entities through setJobInfo. The update, state, error-message and delete writes each run
 * in a new transaction. Their failures are rolled back and logged rather than thrown, so callers
 * get no signal that a write was lost.
 */
package kd.bos.bec.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class EvtJobDAO {

    protected static Log logger = LogFactory.getLog(EvtJobDAO.class);

    /**
     * Table shared by every statement here; the schema, index and all queries are built from this
     * one name.
     */
    private static final String JOBTABLENAME = "t_evt_jobrecord";
    private static final String UPDATE = "update ";

    private static final String ADDPRIMARYKEY = "ALTER TABLE " + JOBTABLENAME + " ADD CONSTRAINT PK_EVT_JOBRECORD PRIMARY KEY (FID)";

    /**
     * Most columns are NOT NULL with a blank-space or zero default, which is why getInsertParam
     * maps empty values through rightVal instead of passing null.
     */
    private static final String CREATEJOBSQL = "CREATE TABLE " + JOBTABLENAME + " ( " +
        " FID bigint NOT NULL DEFAULT 0, " +
        " FTYPE varchar(30) NOT NULL DEFAULT ' ', " +
        " FLOCKEXPTIME datetime DEFAULT NULL, " +
        " FLOCKOWNERID varchar(100) NOT NULL DEFAULT ' ', " +
        " FEXCLUSIVE char(1) DEFAULT NULL, " +
        " FEXECUTIONID bigint NOT NULL DEFAULT 0, " +
        " FPROCESSINSTANCEID bigint NOT NULL DEFAULT 0, " +
        " FPROCDEFID bigint NOT NULL DEFAULT 0, " +
        " FRETRIES int NOT NULL DEFAULT 3, " +
        " FEXCEPTIONMSG NCLOB , " +
        " FDUEDATE datetime DEFAULT NULL, " +
        "   " +
        " FREPEAT varchar(30) NOT NULL DEFAULT ' ', " +
        " FHANDLERTYPE varchar(30) NOT NULL DEFAULT ' ', " +
        " FHANDLERCFG NCLOB, " +
        " FBUSINESSKEY varchar(36) NOT NULL DEFAULT ' ', " +
        " FOPERATION varchar(100) NOT NULL DEFAULT ' ', " +
        " FENTITYNUMBER varchar(50) NOT NULL DEFAULT ' ', " +
        " FELEMENTID varchar(80) NOT NULL DEFAULT ' ', " +
        " FCREATEDATE datetime DEFAULT NULL, " +
        " FMODIFYDATE datetime DEFAULT NULL, " +
        " FSRCJOBID bigint NOT NULL DEFAULT 0, " +
        " FROOTTRACENO varchar(100) NOT NULL DEFAULT ' ', " +
        " FExecutor varchar(100) NOT NULL DEFAULT ' ', " +
        " FSUCCESS char(1) NOT NULL DEFAULT '0', " +
        " fendtime datetime DEFAULT NULL, " +
        " fduration bigint NOT NULL DEFAULT 0, " +
        " fstate varchar(100) NOT NULL DEFAULT ' ', " +
        " FSOURCE varchar(100) NOT NULL DEFAULT ' ', " +
        " FSRCTRACEID varchar(100) NOT NULL DEFAULT ' ', " +
        " FBIZKEY varchar(500) NOT NULL DEFAULT ' ', " +
        " FROOTEVENTINSTID bigint NOT NULL DEFAULT 0, " +
        " FROOTJOBID bigint NOT NULL DEFAULT 0 " +
        " )";
    /**
     * The 24 placeholders are bound by position, so the column order here must stay in step with
     * the array built in getInsertParam.
     */
    private static final String INSERTJOBSQL = "insert into " + JOBTABLENAME + "( " +
        " FID, " +
        " FTYPE, " +
        " FLOCKEXPTIME, " +
        " FLOCKOWNERID, " +
        " FEXECUTIONID, " +
        " FPROCESSINSTANCEID, " +
        " FPROCDEFID, " +
        " FEXCEPTIONMSG, " +
        " FHANDLERTYPE, " +
        " FHANDLERCFG, " +
        " FBUSINESSKEY, " +
        " FOPERATION, " +
        " FENTITYNUMBER, " +
        " FELEMENTID, " +
        " FCREATEDATE, " +
        " FMODIFYDATE, " +
        " FROOTTRACENO, " +
        " FSTATE, " +
        " FSOURCE, " +
        " FROOTJOBID, " +
        "FRETRIES, " +
        "FBIZKEY, " +
        "FSRCTRACEID," +
        "FROOTEVENTINSTID )" +
        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String IDX_EVT_JOBRECORD_LOCKSTATE = "IDX_EVT_JOBRECORD_LOCKSTATE";
    private static final String LOCKTIME = "FLOCKEXPTIME,FSTATE";
    private static final String EVTJOBRECORD = "t_evt_jobrecord";
    /**
     * Creates the index on FLOCKEXPTIME and FSTATE only when KSQL_INDEXES has no entry of that
     * name, so re-running it on an existing table is harmless; the index serves the state and
     * lock-time filter in findExpiredJobs.
     */
    private static final String SQLEVT =
            String.format(
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
                    IDX_EVT_JOBRECORD_LOCKSTATE,
                    IDX_EVT_JOBRECORD_LOCKSTATE,
                    EVTJOBRECORD,
                    LOCKTIME);

    /**
     * A blank dbrouteKey falls back to the workflow route. Every job in the list is given a source
     * derived from that route before it is written, so deleteJob can later find the route again
     * from the job alone.
     */
    public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String dbrouteKey) {
        DBRoute dbRoute = DBRoute.workflow;
        if (WfUtils.isNotEmpty(dbrouteKey)) {
            dbRoute = DBRoute.of(dbrouteKey);
        }
        List<Object[]> params = new ArrayList<>(jobs.size());
        // The cache answers first; only on a miss is the database asked, and the route is cached
        // whether the table was found or freshly created.
        boolean existTable = WfCacheHelper.existEvtJobRecordTable(dbRoute.getRouteKey());
        if (!existTable) {
            existTable = DB.exitsTable(dbRoute, JOBTABLENAME);
            if (!existTable) {
                long begin = System.currentTimeMillis();
                // Order matters: the primary key and index statements need the table to exist, so
                // they follow the CREATE TABLE.
                DB.execute(dbRoute, CREATEJOBSQL, new Object[0]);
                DB.execute(dbRoute, ADDPRIMARYKEY, new Object[0]);
                DB.execute(dbRoute, SQLEVT, new Object[0]);
                logger.info(String.format("在[%s]中建表，耗时[%s]", dbrouteKey, System.currentTimeMillis() - begin));
            } else {
                logger.info(String.format("[%s]中已存在该表", dbrouteKey));
            }
            WfCacheHelper.putEventJobSourceOfDbRouteKey(dbRoute.getRouteKey());
        }
        for (EvtJobEntity job : jobs) {
            // This mutates the caller's entities, so after insert each job's source reflects the
            // route it was actually written to.
            job.setSource(JobHandleStrategyFactory.genenateSource(dbRoute.getRouteKey()));
            params.add(getInsertParam(job, operation, entityNumber));
        }
        // An empty job list still runs the table check but skips the batch insert.
        if (!params.isEmpty()) {
            long begin = System.currentTimeMillis();
            DB.executeBatch(dbRoute, INSERTJOBSQL, params);
            logger.info(String.format("在[%s]中向t_evt_jobrecord表写数据，耗时[%s]", dbrouteKey, System.currentTimeMillis() - begin));
        }
    }

    /**
     * Builds one positional row for INSERTJOBSQL. FSRCJOBID, FEXCLUSIVE, FREPEAT, FDUEDATE,
     * FEXECUTOR, FSUCCESS, fendtime and fduration are not bound and take their column defaults.
     */
    private Object[] getInsertParam(EvtJobEntity job, String operation, String entityNumber) {
        Long id = job.getId();
        // A job with no root becomes its own root: a job with id 1001 and an empty root id is
        // stored with FROOTJOBID 1001, and the entity itself is updated to match.
        if (WfUtils.isEmpty(job.getRootJobId())) {
            job.setRootJobId(id);
        }
        // Creation and modification times share one timestamp taken when the row is built, not
        // when the batch runs.
        Date date = WfUtils.now();
        // FPROCESSINSTANCEID is filled from getEventId(), which setJobInfo later reads back into
        // processInstanceId.
        Object[] params = {
                id,
                rightVal(job.getJobType()),
                job.getLockExpirationTime(),
                rightVal(job.getLockOwnerId()),
                rightVal(job.getExecutionId()),
                rightVal(job.getEventId()),
                rightVal(job.getProcessDefinitionId()),
                rightVal(job.getExceptionMessage()),
                rightVal(job.getJobHandlerType()),
                rightVal(job.getJobHandlerConfiguration()),
                rightVal(job.getBusinessKey()),
                rightVal(operation),
                rightVal(entityNumber),
                rightVal(job.getElementId()),
                date,
                date,
                rightVal(job.getRootTraceNo()),
                JobStateEnum.ERRORED.getNumber().equals(job.getState()) ? job.getState() : JobStateEnum.CREATED.getNumber(),
                rightVal(job.getSource()),
                rightVal(job.getRootJobId()),
                job.getRetries(),
                rightVal(job.getBizKey()),
                rightVal(job.getSrcTraceId()),
                rightVal(job.getRootEventInstId())};
        return params;
    }

    /**
     * Empty or null strings become a single space to satisfy the NOT NULL blank defaults; "abc"
     * passes through unchanged.
     */
    private String rightVal(String val) {
        return WfUtils.isEmpty(val) ? " " : val;
    }

    /**
     * A null id becomes 0, the same value the schema uses as its default for these bigint columns.
     */
    private Long rightVal(Long val) {
        return val == null ? 0L : val;
    }

    /**
     * Writes executor, state and root trace number for one job id. An exception marks the new
     * transaction for rollback and is only logged. A missing row simply updates nothing.
     */
    public void updateState(String dbKey, ExecuteJob entity) {
        String sql = "update " + JOBTABLENAME + " set FEXECUTOR = ?,FSTATE = ?,FROOTTRACENO=? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[]
                {entity.getExecutor(), entity.getState(), entity.getRootTraceNo(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("更新job[%s]状态失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    /**
     * Returns null when no row has the id; otherwise only the first row is mapped.
     */
    public EvtJobEntity findById(Long id, String dbKey) {
        String sql = "select  FID, " +
                "  FTYPE, " +
                "  FLOCKEXPTIME, " +
                "  FLOCKOWNERID, " +
                "  FEXECUTIONID, " +
                "  FPROCESSINSTANCEID, " +
                "  FPROCDEFID, " +
                "  FEXCEPTIONMSG, " +
                "  FHANDLERTYPE, " +
                "  FHANDLERCFG, " +
                "  FBUSINESSKEY, " +
                "  FOPERATION, " +
                "  FENTITYNUMBER, " +
                "  FELEMENTID, " +
                "  FCREATEDATE, " +
                "  FMODIFYDATE, " +
                "  FROOTTRACENO, " +
                "  FSTATE, " +
                "  FSOURCE, " +
                "  FROOTJOBID, " +
                "  FRETRIES, " +
                "  FBIZKEY, " +
                "  FSRCTRACEID, " +
                "  FROOTEVENTINSTID from " + JOBTABLENAME + " where fid = ?";
        EvtJobEntity job = DB.query(DBRoute.of(dbKey), sql, new Object[] {id}, new ResultSetHandler<EvtJobEntity>() {
            @Override
            public EvtJobEntity handle(ResultSet rs) throws Exception {
                EvtJobEntity job = null;
                if (rs.next()) {
                    job = new EvtJobEntityImpl();
                    setJobInfo(rs, job);
                }
                return job;
            }
        });
        return job;
    }

    /**
     * Copies every selected column onto the entity by name, so any query passed here must select
     * all of these columns. Null timestamps are skipped rather than set, leaving those entity
     * fields at whatever the fresh EvtJobEntityImpl holds.
     */
    private void setJobInfo(ResultSet rs, EvtJobEntity job) throws SQLException {
        job.setId(rs.getLong("FID"));
        job.setJobType(rs.getString("FTYPE"));
        if (rs.getTimestamp("FLOCKEXPTIME") != null) {
            job.setLockExpirationTime(new Date(rs.getTimestamp("FLOCKEXPTIME").getTime()));
        }
        job.setLockOwnerId(rs.getString("FLOCKOWNERID"));
        job.setExecutionId(rs.getLong("FEXECUTIONID"));
        job.setProcessDefinitionId(rs.getLong("FPROCDEFID"));
        job.setProcessInstanceId(rs.getLong("FPROCESSINSTANCEID"));
        job.setExceptionMessage(rs.getString("FEXCEPTIONMSG"));
        job.setJobHandlerType(rs.getString("FHANDLERTYPE"));
        job.setJobHandlerConfiguration(rs.getString("FHANDLERCFG"));
        job.setBusinessKey(rs.getString("FBUSINESSKEY"));
        job.setOperation(rs.getString("FOPERATION"));
        job.setEntityNumber(rs.getString("FENTITYNUMBER"));
        job.setElementId(rs.getString("FELEMENTID"));
        if (rs.getTimestamp("FCREATEDATE") != null) {
            job.setCreateDate(new Date(rs.getTimestamp("FCREATEDATE").getTime()));
        }
        if (rs.getTimestamp("FMODIFYDATE") != null) {
            job.setModifyDate(new Date(rs.getTimestamp("FMODIFYDATE").getTime()));
        }
        job.setRootTraceNo(rs.getString("FROOTTRACENO"));
        job.setState(rs.getString("FSTATE"));
        job.setSource(rs.getString("FSOURCE"));
        job.setRootJobId(rs.getLong("FROOTJOBID"));
        job.setRetries(rs.getInt("FRETRIES"));
        job.setBizKey(rs.getString("FBIZKEY"));
        job.setSrcTraceId(rs.getString("FSRCTRACEID"));
        job.setRootEventInstId(rs.getLong("FROOTEVENTINSTID"));
    }

    /**
     * The route is recovered from the job's source string set during insert. Jobs whose source
     * resolves to the workflow route are not deleted here; only rows on other routes are removed,
     * in their own transaction, with failures logged.
     */
    public void deleteJob(EvtJobEntity jobEntity) {
        String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
        if (!DBRoute.workflow.getRouteKey().equals(dbKey)) {
            String sql = "delete from " + JOBTABLENAME + " where fid = ?";
            TXHandle h = TX.beginNew();
            try {
                DB.execute(DBRoute.of(dbKey), sql, new Object[] {jobEntity.getId()});
            } catch (Exception e) {
                h.markRollback();
                logger.info(String.format("删除远端库中的job[%s]失败.", jobEntity.getId()));
            } finally {
                h.end();
            }
        }
    }

    /**
     * Overwrites lock expiry, lock owner, retries and state for one job with no state condition,
     * unlike the batch overload below.
     */
    public void update(String dbKey, EvtJobEntity entity) {
        String sql = "update " + JOBTABLENAME + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql,
                    new Object[] {entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(),
                            entity.getState(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("删除远端库中的job[%s]失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    /**
     * Each params entry must hold lock expiry, lock owner, retries, state and id in that order.
     * The state filter leaves rows already past created, received or executing untouched, and rows
     * are sent in batches of 100.
     */
    public void update(String dbKey, List<Object[]> params) {
        String sql = "update " + JOBTABLENAME + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ? and "
                + "fstate in ('created','received','executing')";
        TXHandle h = TX.requiresNew();
        try {
            WfDBUtils.executeBatch(DBRoute.of(dbKey), sql, params, 100);
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("删除远端库中的evt db[%s]失败，失败原因：[%s]", dbKey, e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * Returns an empty list when the table does not exist on the route, a list of at most count
     * jobs when the query succeeds, and null when the query throws.
     */
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        boolean exist = WfCacheHelper.existEvtJobRecordTable(dbKey);
        if (!exist) {
            boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
            if (!existTable) {
                // Dropping the route from the cache keeps the next poll asking the database again
                // instead of trusting a stale entry.
                WfCacheHelper.removeSingleEventJobSourceOfDBRouteKey(dbKey);
                return Collections.emptyList();
            }
            WfCacheHelper.putEventJobSourceOfDbRouteKey(dbKey);
        }
        // The batch size comes from the config centre and defaults to 50; a value of "80" gives
        // "select top 80", while a non-numeric value is logged and leaves 50 in place.
        Object countVal = WfConfigurationUtil.getConfigCenterVal("acquireCountBec");
        int count = 50;
        try {
            if (countVal != null) {
                count = Integer.parseInt(String.valueOf(countVal));
            }
        } catch (Exception e) {
            logger.error(String.format("val在类型转换时出错！原因：%s", e.getMessage()));
        }
        String sql =
                new StringBuilder().append("select top  ").append(count)
                        .append( "  FID, " +
                                "  FTYPE, " +
                                "  FLOCKEXPTIME, " +
                                "  FLOCKOWNERID, " +
                                "  FEXECUTIONID, " +
                                "  FPROCESSINSTANCEID, " +
                                "  FPROCDEFID, " +
                                "  FEXCEPTIONMSG, " +
                                "  FHANDLERTYPE, " +
                                "  FHANDLERCFG, " +
                                "  FBUSINESSKEY, " +
                                "  FOPERATION, " +
                                "  FENTITYNUMBER, " +
                                "  FELEMENTID, " +
                                "  FCREATEDATE, " +
                                "  FMODIFYDATE, " +
                                "  FROOTTRACENO, " +
                                "  FSTATE, " +
                                "  FSOURCE, " +
                                "  FROOTJOBID, " +
                                "  FRETRIES ,  FBIZKEY,  FSRCTRACEID,  FROOTEVENTINSTID from ")
                        .append(JOBTABLENAME)
                        .append(" where fstate in (?,?,?) and FLOCKEXPTIME <= ?").toString();
        // A job qualifies when it is created, pre-executing or executing and its lock expiry is at
        // or before this moment; rows with a null FLOCKEXPTIME do not match the comparison.
        Date date = WfUtils.now();
        try {
            logger.info(String.format("findExpiredJobs in databse[%s]", dbKey));
            List<EvtJobEntity> jobs = DB.query(DBRoute.of(dbKey), sql,
                    new Object[] {JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                            JobStateEnum.EXECUTING.getNumber(), date}, new ResultSetHandler<List<EvtJobEntity>>() {
                        @Override
                        public List<EvtJobEntity> handle(ResultSet rs) throws Exception {
                            List<EvtJobEntity> ret = new ArrayList<>(rs.getRow());
                            while (rs.next()) {
                                EvtJobEntity job = new EvtJobEntityImpl();
                                setJobInfo(rs, job);
                                ret.add(job);
                            }
                            return ret;
                        }
                    });
            return jobs;
        } catch (Exception e) {
            // A table-not-exist error means the table vanished after the cache said it existed, so
            // the route is removed from the cache; every exception is still logged and ends in the
            // null return.
            if (e instanceof KDException && ((KDException)e).getErrorCode() != null
                && "bos.sQLTableNotExist".equalsIgnoreCase(((KDException)e).getErrorCode().getCode())) {
                WfCacheHelper.removeSingleEventJobSourceOfDBRouteKey(dbKey);
            }
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * Replaces FEXCEPTIONMSG for one job; like the other single-row writes, a failure is rolled
     * back and logged, not thrown.
     */
    public void updateErrorMsg(String dbKey, Long taskId, String error) {
        String sql = "update " + JOBTABLENAME + " set FEXCEPTIONMSG = ? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[]
                {error, taskId});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("更新job[%s]错误信息失败，失败原因：[%s]", taskId, e.getMessage()));
        } finally {
            h.end();
        }
    }

}
