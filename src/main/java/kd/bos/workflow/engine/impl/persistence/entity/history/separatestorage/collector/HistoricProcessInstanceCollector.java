/*
 * Finds a user's finished process instances in the historic process instance store, either as list
 * pages or as counts. Each public method builds one selector per key from getSeparateStorageKeys
 * and passes the list to serialCollect or serialCollectDataCount to merge the results. For list
 * queries, each partition pages on its own, so the merged DataSet is sorted again and limited
 * again to form the page the caller asked for. Entity-filter queries use EntitySelector, while raw
 * SQL queries use DefaultSqlSelector with positional parameters. Any no-code flow type read from
 * ThreadLocalVariables on the calling thread narrows the entity queries.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.AbstractCollector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.DefaultSqlSelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.EntitySelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.ISelector;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

public class HistoricProcessInstanceCollector extends AbstractCollector {

    private static final String ENTRABILLNAME = "entrabillname";

    /**
     * 获取(指定人)包含的表单,已办
     *
     * @param filterSql    鉴别过滤
     * @param paramslist   过滤参数
     */
    public DataSet getHiProinstanceByStartuserid(String uid, String billType, String entityNumber,
                                                 int start, int limit, String filterSql, List<Object> paramslist,
                                                 String orderBy) {

        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());

        // Each partition query returns its own top start+limit rows, so after merging,
        // limit(start, limit) still gives the right global page. For example, with start=20 and
        // limit=10, each partition returns 30 rows, and the merged, sorted set yields global rows
        // 21 to 30.
        separateStorageKeys.forEach(separateStorageKey -> iSelectors.add(getHiProinstanceByStartuserid(separateStorageKey, uid, billType,
                entityNumber, start, limit, filterSql, paramslist,
                orderBy)));

        DataSet result = serialCollect(iSelectors);
        // serialCollect can give null, and then the result is returned unsorted and unpaged.
        if (result != null) {
            StringBuilder orderBySb = new StringBuilder();
            if (WfUtils.isNotEmpty(orderBy)) {
                // The caller's order-by is first rewritten by getAliasOrderByStr. End time
                // descending always comes last, as in each partition's SQL, so ties are broken the
                // same way before and after merging.
                orderBySb.append(getAliasOrderByStr(orderBy, "applyed")).append(",");
            }
            orderBySb.append("endtime desc");

            // 合并各分库结果后重新排序并分页
            result = result.orderBy(orderBySb.toString().split(","))
                    .limit(start, limit);
        }

        return result;
    }

    /**
     * 查询已办流程列表
     */
    public DataSet getHistoricProcessList(EntityQueryParams entityQueryParams) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(separateStorageKey ->
                iSelectors.add(getHistoricProcess(separateStorageKey, entityQueryParams)));

        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            StringBuilder orderBySb = new StringBuilder();
            if (WfUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getOrderBySql())) {
                orderBySb.append(entityQueryParams.getMainEntityQueryParams().getOrderBySql());
            }
            // There is no default sort here. If the main entity gives no order-by SQL, the merged
            // rows are only limited, in the order in which they were collected.
            if (orderBySb.length() > 0) {
                result = result.orderBy(orderBySb.toString().split(","));
            }
            result = result.limit(entityQueryParams.getStart(), entityQueryParams.getLimit());
        }
        return result;
    }

    /**
     * Builds the list selector for one partition. It uses the partition's entity number, the main
     * entity's query fields and order-by, and the caller's start and limit.
     */
    private EntitySelector getHistoricProcess(String separateStorageKey, EntityQueryParams entityQueryParams) {
        String hiProcTableName = EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey);
        // 主实体查询字段
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        List<QFilter> qFilterList = new ArrayList<>();
        // Keeps rows created by the user that have an end time and an endtype other than "20".
        // getHistoricProcessCount uses the same three conditions, so a change here must be made
        // there too or counts will stop matching lists.
        QFilter qFilter = new QFilter("creatorid", "=", entityQueryParams.getUserId()).and(new QFilter("endtime", "is not null", null)).and(new QFilter("endtype", "<>", "20"));
        qFilterList.add(qFilter);
        String noCodeFlow = ThreadLocalVariables.get();
        // The thread-local value limits results to one processtype only when it is non-empty.
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
        }
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        // Caller-supplied filters are added to the list after the fixed ones, and a null or empty
        // list adds nothing.
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        QFilter[] qFilters = qFilterList.stream().toArray(QFilter[]::new);
        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        return createEntitySelector("WfTaskCenter.getHistoricProcess", hiProcTableName, queryFields, qFilters, orderby, entityQueryParams.getStart(), entityQueryParams.getLimit(), separateStorageKey);
    }

    public int getHistoricProcessCount(EntityQueryParams entityQueryParams) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(separateStorageKey ->
                iSelectors.add(getHistoricProcessCount(separateStorageKey,
                        entityQueryParams)));

        // The count comes from serialCollectDataCount over one count selector per partition.
        return serialCollectDataCount(iSelectors);
    }

    /**
     * Uses the same filters as getHistoricProcess but no fields, order or paging, so the count
     * covers all matching rows.
     */
    private EntitySelector getHistoricProcessCount(String separateStorageKey, EntityQueryParams entityQueryParams) {
        String hiProcTableName = EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey);
        List<QFilter> qFilterList = new ArrayList<>();
        QFilter qFilter = new QFilter("creatorid", "=", entityQueryParams.getUserId()).and(new QFilter("endtime", "is not null", null)).and(new QFilter("endtype", "<>", "20"));
        qFilterList.add(qFilter);
        String noCodeFlow = ThreadLocalVariables.get();
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
        }
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        QFilter[] qFilters = qFilterList.stream().toArray(QFilter[]::new);

        return createEntitySelector("WfTaskCenter.getHistoricProcessCount", hiProcTableName, qFilters, separateStorageKey);

    }

    /**
     * 单据类型组合查询(已办)数量
     *
     * @param filterSql    筛选条件
     * @param paramslist   筛选参数
     * @param isAuditFlow  是否为审批流单据
     */
    public DataSet innerGetUnionCount(String billType, String entityNumber, String filterSql, List<Object> paramslist,
                                      String uid, boolean isAuditFlow) {

        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        // Each partition contributes its own count query, and the merged DataSet is returned as
        // serialCollect produces it.
        separateStorageKeys.forEach(separateStorageKey -> iSelectors.add(innerGetUnionCount(separateStorageKey, billType, entityNumber, filterSql, paramslist, uid, isAuditFlow)));

        return serialCollect(iSelectors);
    }


    private DefaultSqlSelector innerGetUnionCount(String separateStorageKey, String billType, String entityNumber, String filterSql,
                                                  List<Object> paramslist, String uid, boolean isAuditFlow) {
        // Raw SQL needs the physical table name rather than the entity number, and the
        // multilingual table is that name with "_l" appended.
        String hiProcTableName = TableNameConstant.getHiProcInstTableName(separateStorageKey);
        String hiProcMultiLTableName = String.format("%s_l", hiProcTableName);
        String sql = null;
        String entityFilter = "";
        String billFilter = "";
        List<Object> params = new ArrayList<>();
        if (WfUtils.isNotEmpty(billType)) {
            billFilter = " and a.fbilltype=?";
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            entityFilter = " and a.fentitynumber=?";
            params.add(entityNumber);
        }
        String userFilter = "";
        if (WfUtils.isNotEmpty(uid)) {
            // The creator id is written into the SQL text through Long.valueOf, so a non-numeric
            // uid throws NumberFormatException. An empty uid drops the creator condition
            // altogether.
            userFilter = " and a.fcreatorid=" + Long.valueOf(uid);
        }
        // Without filterSql, the query skips the multilingual join and needs no locale parameter.
        // With filterSql, the join to alias b is added and the locale becomes the first parameter.
        if (WfUtils.isEmpty(filterSql)) {
            StringBuilder sqlTpl = new StringBuilder("select count(1) count from ");
            sqlTpl.append(hiProcTableName).append(" a WHERE a.fendtype<>'20' ");
            sqlTpl.append(" %s %s %s");
            if (isAuditFlow) {
                sqlTpl.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
            }
            sqlTpl.append(" AND a.fendtime is not null ");
            // The three %s slots are filled in the order user, bill, entity. The bill ? comes
            // before the entity ?, matching the order in which params were added. For example, uid
            // "5", billType "X" and no entityNumber give "... a.fcreatorid=5  and a.fbilltype=?
            // ..." with params [X].
            sql = String.format(sqlTpl.toString(), userFilter, billFilter, entityFilter);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(1) count from ").append(hiProcTableName).append(" a ")
                    .append("left join ").append(hiProcMultiLTableName).append(" b ")
                    .append("on a.fid = b.fid and b.flocaleid = ? ")
                    .append(" WHERE a.fendtype<>'20' ")
                    .append(" %s %s %s %s");

            if (isAuditFlow) {
                sb.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
            }

            sb.append(" AND a.fendtime is not null ");
            sql = String.format(sb.toString(), userFilter, billFilter, entityFilter, filterSql);

            // 多语言翻译
            params.add(0, RequestContext.get().getLang().toString());
        }
        // The caller's parameters go last because filterSql is placed after the fixed conditions.
        // paramslist is added in both branches, so it must not be null.
        params.addAll(paramslist);

        return createDefaultSelector("WFTASK.hiproinstCount", sql, params, separateStorageKey);

    }


    /**
     * Builds one partition's paged SQL. It uses TOP start+limit rather than an offset, because the
     * final offset is applied after merging in getHiProinstanceByStartuserid.
     */
    private DefaultSqlSelector getHiProinstanceByStartuserid(String separateStorageKey, String uid, String billType, String entityNumber,
                                                             int start, int limit, String filterSql, List<Object> paramslist, String orderBy) {
        String hiProcTableName = TableNameConstant.getHiProcInstTableName(separateStorageKey);
        String hiProcMultiLTableName = String.format("%s_l", hiProcTableName);
        // The current request language binds the first placeholder, the b.flocaleid condition in
        // the join.
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        // 单据类型
        String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey),
                masterTableAlias, multiLangTableAlias, "fentrabillname", "entrabillnameshow", "entrabillname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey),
                masterTableAlias, multiLangTableAlias, "fsubject", "subjectshow", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey),
                masterTableAlias, multiLangTableAlias, "FNAME", "proandversion", "name");

        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append(String.format("SELECT top %s", start + limit));
        // 主键
        sqlSb.append(" a.fid id,");
        // 单据类型
        sqlSb.append(entraBillNameSQL).append(",");
        // 主题
        sqlSb.append(subjectSQL).append(",");
        // 单据编号
        sqlSb.append("a.fbillno billno,");
        // 上报时间
        sqlSb.append("a.fcreateDate createdate,");
        // 完成时间
        sqlSb.append("a.fendtime endtime,");
        // 流程类型
        sqlSb.append("a.fprocesstype processtype,");
        sqlSb.append("a.fduration duration,");
        sqlSb.append("a.frealduration realduration,");
        String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine", new Object[0]);
        // handletime uses the real duration only when the work calendar is both open and enabled,
        // and otherwise uses the plain duration. Durations are in milliseconds, so 5400000 becomes
        // round(5400000/3600/1000.0, 2) = 1.5, followed by the localized hour label.
        boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
        if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
            sqlSb.append(String.format(" concat(round(a.frealduration/3600/1000.0,2), '%s') handletime,", hour));
        } else {
            sqlSb.append(String.format(" concat(round(a.fduration/3600/1000.0,2), '%s') handletime,", hour));
        }
        // 处理耗时
        sqlSb.append(String.format(" concat(round(a.fduration/3600/1000.0,2), '%s') totalhandleduration,", hour));
        // 优先级
        sqlSb.append("a.fpriorityshow priorityshow,");
        // 名称多语言
        sqlSb.append(nameSQL);


        // The placeholders come in this order: locale, creator, optional bill type, optional
        // entity number, then any placeholders inside filterSql. The params list below is built in
        // the same order.
        sqlSb.append(" FROM ").append(hiProcTableName).append(" a LEFT JOIN ").append(hiProcMultiLTableName).append(" b ON a.fid = b.fid  AND b.flocaleid = ?");
        sqlSb.append(" WHERE a.fcreatorid = ? AND a.fendtime Is NOT NULL ");
        sqlSb.append(WfUtils.isEmpty(billType) ?
                "" : "AND a.fbilltype = ? ");
        sqlSb.append(" AND a.fendtype <>'20' ");
        sqlSb.append(WfUtils.isEmpty(entityNumber) ?
                "" : "AND a.FENTITYNUMBER = ? ");
        // filterSql is inserted into the SQL as given, so it must bring its own leading AND. The
        // caller's orderBy comes before FENDTIME DESC, so end time only breaks ties.
        sqlSb.append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ")
                .append(String.format(" ORDER BY %s a.FENDTIME DESC", WfUtils.isEmpty(orderBy) ? "" : orderBy + ","));

        List<Object> params = new ArrayList<>();
        params.add(lang);
        // Here uid is required and must be numeric, unlike innerGetUnionCount, where an empty uid
        // simply removes the creator condition.
        params.add(Long.valueOf(uid));
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        params.addAll(paramslist);

        return createDefaultSelector("WfTaskCenter.t_wf_hiprocinst.queryGridData", sqlSb.toString(), params, separateStorageKey);
    }

    @Override
    protected String getOriginalEntityNumber() {
        return "wf_hiprocinst";
    }

}
