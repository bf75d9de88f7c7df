/*
 * Stores a dynamic participant list on one task as the task-local variable dynParticipant,
 * serialized to JSON. It writes only when the list is non-null and the task id is non-empty, and
 * only logs otherwise.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 设置动态参与人变量
 */
public class SetDynParticipantVariCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1434494969847826201L;

    private Log logger = LogFactory.getLog(this.getClass());

    private Long taskId;

    private List<Map<String, String>> dynParticipant;

    public SetDynParticipantVariCmd(Long taskId, List<Map<String, String>> dynParticipant) {
        this.taskId = taskId;
        this.dynParticipant = dynParticipant;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (dynParticipant != null && !WfUtils.isEmpty(taskId)) {
            // If no task has this id, nothing is written and nothing is logged.
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            if (null != taskEntity){
                if (null != dynParticipant){
                    // The value is stored as a JSON string, so readers must deserialize it back
                    // into a list of string maps.
                    taskEntity.setVariableLocal("dynParticipant", SerializationUtils.toJsonString(dynParticipant));
                    logger.info("节点【taskId" + taskId + "】" + taskEntity.getName().getLocaleValue() + "设置动态参与人变量：dynParticipant = " + dynParticipant.toString());
                }
            }
        } else {
            logger.info("参数不正确,未设置动态参与人变量：dynParticipant = " + dynParticipant +",taskId = " + taskId);
        }
        return null;
    }

}
