/*
 * Contract for building one approval-record item for a special node kind, either from a live
 * historic activity instance or from a history query row. An implementation may return null when
 * the input has no such node.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

public interface UnusualApprovalRecordInterface {

    /**
     * 创建审批记录,根据当前任务生产当前审批记录
     */
    ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity);

    /**
     * 创建审批记录,根据历史记录
     */
    ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap);
}
