/*
 * Holds the query settings for one main entity: its entity number, full and partial column lists
 * as comma-separated strings, a list of QFilter conditions and a raw SQL order-by string. The
 * entity number is set when the object is built; all other fields start null until set.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * @Description 实体主队列参数实体
 */
public class MainEntityQueryParams {

    /**
     * 主实体名称
     */
    private String entityNumber;

    /**
     * 完整的查询列集合
     */
    private String queryALLFields;

    /**
     * 部分的查询列集合
     */
    private String queryPartFields;

    /**
     * 过滤器集合
     */
    private List<QFilter> QFilter;


    /**
     * sql排序,直接传SQL
     */
    private String orderBySql;

    public MainEntityQueryParams(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getQueryALLFields() {
        return queryALLFields;
    }

    public void setQueryALLFields(String queryALLFields) {
        this.queryALLFields = queryALLFields;
    }

    public String getQueryPartFields() {
        return queryPartFields;
    }

    public void setQueryPartFields(String queryPartFields) {
        this.queryPartFields = queryPartFields;
    }


    public List<QFilter> getQFilter() {
        return QFilter;
    }

    public void setQFilter(List<QFilter> QFilter) {
        this.QFilter = QFilter;
    }

    public String getOrderBySql() {
        return orderBySql;
    }

    public void setOrderBySql(String orderBySql) {
        this.orderBySql = orderBySql;
    }
}
