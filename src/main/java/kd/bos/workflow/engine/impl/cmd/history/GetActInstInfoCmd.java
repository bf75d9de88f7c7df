/*
 * Returns, for one business key, each requested activity id mapped to its historic activity
 * instances, ordered by step from newest to oldest. Each instance carries its execution type, task
 * id, step and end time, plus the type, decision type and result number of every comment on its
 * task. It runs two queries, one for the activity instances and one for the comments on the
 * collected task ids, and joins them in memory. A missing business key or empty activity list
 * throws `WFIllegalArgumentException`.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
* 功能描述：获取具体活动的流转信息
*
*/
public class GetActInstInfoCmd implements Command<Map<String, List<Map<String, Object>>>> {
    
    private String businessKey;
    private List<String> actIds;
    /**
     * When true, activity instances without an end time are left out.
     */
    private boolean isOnlyCompleted;
    private static final String COMMENT_LIST = "commentList";
    
    public GetActInstInfoCmd(String businessKey, List<String> actIds, boolean isOnlyCompleted) {
        this.businessKey = businessKey;
        this.actIds = actIds;
        this.isOnlyCompleted = isOnlyCompleted;
    }

    @Override
    public Map<String, List<Map<String, Object>>> execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(businessKey)) {
            throw new WFIllegalArgumentException("businessKey is null");
        }
        if (WfUtils.isEmptyForCollection(actIds)) {
            throw new WFIllegalArgumentException("actIds is null");
        }
        //1、查询活动流转信息
        Map<String, List<Map<String, Object>>> result = new HashMap<>(actIds.size());
        for (String actId : actIds) {
            result.put(actId, new ArrayList<Map<String, Object>>(10));
        }
        HistoricActivityInstanceEntityManager hiActEntityManager = commandContext.getHistoricActivityInstanceEntityManager();
        EntityQueryBuilder<HistoricActivityInstanceEntity> hiActEntityQuery = commandContext.getHistoricActivityInstanceEntityManager().createQueryBuilder();
        hiActEntityQuery.addFilter("businessKey", businessKey);
        hiActEntityQuery.addFilter("activityId", "in", actIds);
        //2、只查询已结束的活动
        if (isOnlyCompleted) {
            hiActEntityQuery.addFilter("endTime", "is not null", null);
        }
        // Instances are appended in query order, so each list is ordered by step from highest to
        // lowest.
        hiActEntityQuery.orderBy(String.format("%s desc", "step"));
        List<HistoricActivityInstanceEntity> hiActInsts = hiActEntityManager.findByQueryBuilder(hiActEntityQuery);
        List<Long> taskIds = new ArrayList<>(hiActInsts.size());
        for (HistoricActivityInstanceEntity actInst : hiActInsts) {
            Long taskId = actInst.getTaskId();
            // Only non-empty task ids are collected; an instance without a task still gets an
            // entry, with a null `taskId` and an empty comment list.
            if (WfUtils.isNotEmpty(taskId)) {
                taskIds.add(actInst.getTaskId());
            }
            Map<String, Object> actMap = new HashMap<>(4);
            actMap.put("executionType", actInst.getExecutionType());
            actMap.put("taskId", taskId);
            actMap.put("step", actInst.getStep());
            actMap.put("endTime", actInst.getEndTime());
            // Filled in the assembly step below; entries start empty.
            actMap.put(COMMENT_LIST, new ArrayList<Map<String, Object>>(10));
            result.get(actInst.getActivityId()).add(actMap);
        }
        
        //3、查询意见表，包含评论
        CommentEntityManager commentManager = commandContext.getCommentEntityManager();
        EntityQueryBuilder<CommentEntity> commentEntityQuery = commentManager.createQueryBuilder();
        commentEntityQuery.addFilter("businessKey", businessKey);
        commentEntityQuery.addFilter("taskId", "in", taskIds);
        List<CommentEntity> comments = commentManager.findByQueryBuilder(commentEntityQuery);
        
        //4、组装
        for (List<Map<String, Object>> list : result.values()) {
            for (Map<String, Object> actMap : list) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> comentList = (List<Map<String, Object>>)actMap.get(COMMENT_LIST);
                for (CommentEntity comment : comments) {
                    // Entries without a task are skipped, and a comment joins an entry only when
                    // its task id equals the entry's `taskId`.
                    if (actMap.get("taskId") == null || !actMap.get("taskId").equals(comment.getTaskId())) {
                        continue;
                    }
                    // Only these three comment fields are copied into each comment entry.
                    Map<String, Object> commentPara = new HashMap<>(16);
                    commentPara.put("type", comment.getType());
                    commentPara.put("decisionType", comment.getDecisionType());
                    commentPara.put("resultNumber", comment.getResultNumber());
                    comentList.add(commentPara);
                }
            }
        }
        return result;
    }

}
