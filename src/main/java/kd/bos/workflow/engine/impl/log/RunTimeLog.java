/*
 * Collects the workflow run log for the current command as a tree of blocks held in a LogContext,
 * reached through the instance returned by get(). init opens a context with a root block, and
 * createBlock and endBlock push and pop nested blocks on the context's item stack. appendLog,
 * addlnLog and addlnFirstLog write text into the current block, while collectAndSubstitution
 * records participant ids and returns ${type|id} placeholders for that text. end closes the latest
 * context, stores it by scene type and fills in process, task and bill details from the variable
 * scope. Each method finds its context through the command context, and failures are logged rather
 * than thrown.
 */
package kd.bos.workflow.engine.impl.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.listener.ExecuteLogCreateListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.pojo.LogMember;
import kd.bos.workflow.service.impl.ServiceFactory;

public class RunTimeLog {

    protected static Log logger = LogFactory.getLog(RunTimeLog.class);

    public static RunTimeLog get() {
        // This object holds no log state of its own; all of it lives in the current command
        // context.
        return ServiceFactory.getService(RunTimeLog.class);
    }

    /**
     * description:初始化日志块
     *
     * @param sceneType   :日志块在哪一个地方定时器/流程流转/打印日志等
     * @param logClassType :具体解析的日志类
     */
    public void init(SceneType sceneType, LogClassType logClassType) {
        // When collection is switched off no context is opened here, so the block and text calls
        // that follow find no context from this init.
        boolean disable = WfConfigurationUtil.getDisableParseLogCollect();
        if(disable){
            return;
        }
        try {
            LogContext logContext = new LogContext();
            logContext.setStartParseTime(new Date());
            logContext.setSceneType(sceneType);
            logContext.setLogClassType(logClassType);
            logContext.setParseLog(logClassType.getParseClass());
            logContext.setInsertDB(logClassType.isInsertDB());
            // The close listener is attached only while the command's scene-type map is still
            // empty, which is before any end has stored a context.
            if (Context.getCommandContext().getLogContextMap().size() == 0) {
                logger.info("init add listener sucess");
                Context.getCommandContext().addCloseListener(new ExecuteLogCreateListener("logCreate"));
            }

            // Pushing the root first lets endBlock make it current again once the last nested
            // block is closed.
            ILogItem rootBlock = initLogParseObject(logClassType.getLogClass());
            logContext.setRootLogBlock(rootBlock);
            logContext.addLogItemStack(rootBlock);
            Context.getCommandContext().setLogContext(logContext);
            logger.info("RuntimeLog init sucess");
        } catch (Exception e) {
            // A failure here is only logged, and the command does not receive the new context.
            logger.info("RuntimeLog init faile message:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 结束当前日志上下文：根据变量作用域补充基本信息，并按场景类型登记到命令上下文中
     */
    public void end(VariableScope variableScope) {
        try {
            // Without a scope there is nothing to fill in, so the open context is left where it
            // is.
            if (getLogContext() == null || variableScope == null) {
                return;
            }
            // Pops the most recent context from the command's list, so end must pair with the
            // latest init. It is then stored under its scene type, replacing any earlier context
            // of the same scene. Both come first, so a failure below leaves no context open.
            LogContext logContext = Context.getCommandContext().getLogContextList().pop();
            Context.getCommandContext().setLogContextMap(logContext.getSceneType().getType(), logContext);
            //初始化基本信息
            if (variableScope instanceof ExecutionEntity) {
                initLogContextByExecution((ExecutionEntity) variableScope, logContext);
            } else if (variableScope instanceof BusinessModelVariableScope) {
                initLogContextByBusinessModelVariableScope((BusinessModelVariableScope) variableScope, logContext);
            } else if (variableScope instanceof TaskEntity){
                TaskEntity taskEntity = (TaskEntity) variableScope;
                initLogContextByExecution(taskEntity.getExecution(), logContext);
            }
            logger.info("RuntimeLog end sucess" + logContext.getActivityName() + logContext.getBusinessKey());
        } catch (Exception e) {
            logger.info("RuntimeLog end faile message:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    private void initLogContextByExecution(ExecutionEntity executionEntity, LogContext logContext) {
        logContext.setActivityId(executionEntity.getActivityId());
        logContext.setActivityName(executionEntity.getActivityName() == null ? null : executionEntity.getActivityName().getLocaleValue());
        logContext.setBillNo(executionEntity.getBillNo());
        logContext.setBusinessKey(executionEntity.getBusinessKey());
        logContext.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        logContext.setProcessInstanceId(executionEntity.getProcessInstanceId());
        logContext.setTaskId(executionEntity.getCurrentTaskId());
        logContext.setEntityNum(executionEntity.getEntityNumber());
        logContext.setName(executionEntity.getName() == null ? null : executionEntity.getName().getLocaleValue());
        // A super execution id that is null or 0 marks a top-level process; any other value marks
        // a subprocess.
        logContext.setSubProcess(executionEntity.getSuperExecutionId() != null && executionEntity.getSuperExecutionId() != 0);
        logContext.setProcessType(executionEntity.getProcessType());
    }

    private void initLogContextByBusinessModelVariableScope(BusinessModelVariableScope variableScope, LogContext logContext) throws JsonProcessingException {
        // Without a business key or entity number nothing is filled in, and the logMember variable
        // is not read.
        if (variableScope.getBusinessKey() == null || variableScope.getEntityNumber() == null) {
            return;
        }
        logContext.setBusinessKey(variableScope.getBusinessKey());
        logContext.setEntityNum(variableScope.getEntityNumber());
        DynamicObject model = variableScope.getModel();
        String billNo = WfUtils.getBillNo(model);
        logContext.setBillNo(billNo);
        // The logMember variable must hold JSON for LogMember; a missing value or a parse failure
        // throws and is logged by end, which has already stored the context.
        String logMemberJSON = (String) variableScope.getVariable("logMember");
        LogMember member = new ObjectMapper().readValue(logMemberJSON, LogMember.class);
        logContext.setName(member.getName());
        logContext.setProcessDefinitionId(member.getProcessDefinitionId());
        logContext.setSubProcess(member.getSub());
    }

    /**
     * description:获取日志上下文信息
     */
    private LogContext getLogContext() {
        // Each public method below goes through here, so without a command context they return at
        // once.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return null;
        }
        return commandContext.getLogContext();
    }

    /**
     * description:
     * 创建并且初始化块，挂到当前块下（没有当前块时挂到根块下），层级比父块加一，并设为当前块
     */
    public void createBlock(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        // If reflection fails, no block is added and the current block stays as it was.
        ILogItem logBlock = initLogParseObject(logContext.getLogClassType().getLogClass());
        if (logBlock == null) {
            logger.info("create block faile ,logblock is null ");
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        // With no current block the new block hangs under the root at level 1; otherwise it nests
        // one level below the current block. For example, a block made under a level-2 block gets
        // level 3, which ParseLog indents by 4em.
        if (currentLogBlock == null) {
            logContext.getRootLogBlock().addQueueLast(logBlock);
            logBlock.setLevel(1);
        } else {
            currentLogBlock.addQueueLast(logBlock);
            logBlock.setLevel(currentLogBlock.getLevel() + 1);
        }
        // The given text becomes the block's first line; createBlock() passes null here.
        logBlock.addDataNewLine(data);
        // Once pushed and made current, this block receives later text until endBlock pops it.
        logContext.addLogItemStack(logBlock);
        logContext.setCurrentLogBlock(logBlock);
        logger.info("create block sucess ");
    }

    /**
     * 在当前块头部添加日志，没有当前块时不添加
     */
    public void addlnFirstLog(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        if (currentLogBlock != null) {
            // Placed at the front of the queue, so it renders as the block's first paragraph,
            // ahead of the line given to createBlock.
            currentLogBlock.addQueueFirst(new StringBuilder(data));
        }
    }

    public void createBlock() {
        createBlock(null);
    }


    /**
     * description:初始化日志块
     */
    private ILogItem initLogParseObject(Class<?> currentLogClass) {
        try {
            // The log class needs an accessible no-argument constructor; any
            // ReflectiveOperationException yields null.
            return (ILogItem) currentLogClass.newInstance();
        } catch (ReflectiveOperationException e) {
            logger.info("initLogParseObject is faile  " + WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * description: 关闭一个日志块
     */
    public void endBlock(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null || logContext.getCurrentLogBlock() == null) {
            return;
        }
        // A current block at level 0 is not popped; it is only cleared as current and stays on the
        // stack.
        if (logContext.getCurrentLogBlock().getLevel() == 0) {
            logContext.setCurrentLogBlock(null);
            return;
        }
        // This pops the top of the item stack, which is the current block while every createBlock
        // has been matched, and the closing text becomes its last line.
        ILogItem logChildBlock = logContext.getLogItemStack().pop();
        logChildBlock.addDataNewLine(data);
        // The block now on top becomes current; if the stack is empty, the current block is left
        // unchanged.
        if (!logContext.getLogItemStack().empty()) {
            ILogItem logBlock = logContext.getLogItemStack().peek();
            logContext.setCurrentLogBlock(logBlock);
        }
        logger.info("end block sucess ");
    }

    public void endBlock() {
        endBlock(null);
    }

    /**
     * description:添加日志内容无换行
     */
    public void appendLog(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        // Nothing is added when no block is current. The same holds for addlnLog below.
        if (currentLogBlock != null) {
            currentLogBlock.addData(data);
        }
    }

    /**
     * description:添加日志内容有换行
     */
    public void addlnLog(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        if (currentLogBlock != null) {
            currentLogBlock.addDataNewLine(data);
        }
    }

    /**
     * description:收集参与者id,替换为${type|id}格式，${role|id},${user|id}
     */
    public String collectAndSubstitution(List<?> userIds, String type) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Ids go into the context's set for this type, and a set is created when the type has
            // none, so the parser can later resolve them to names. Duplicates collapse in the set,
            // but each one still yields a placeholder.
            if (userIds != null && userIds.size() > 0) {
                Set<Object> participantList = logContext.getBasicData(type);
                if (participantList == null) {
                    participantList = new HashSet<>(userIds.size());
                }
                for (Object id : userIds) {
                    participantList.add(id);
                    // For ids 3 and 7 with type role this builds ${role|3},${role|7},. For
                    // ParseLog to find names, the type must be lowercase letters or digits and one
                    // of user, role, org or position.
                    sb.append("${").append(type).append("|").append(String.valueOf(id)).append("},");
                }
                logContext.setBasicData(type, participantList);
            }
            // Removes the trailing comma; a null or empty list gives an empty string.
            if (sb.length() > 0) {
                return sb.toString().substring(0, sb.length() - 1);
            } else {
                return sb.toString();
            }
        } catch (Exception e) {
            logger.info("RuntimeLog collectAndSubstitution faile message:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    public void setTransientVariable(String key, Object value) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
         // Kept on the current log context, not on this object; without a context the value is
         // dropped.
         logContext.setVariable(key,value);
    }

    public Object getTransientVariable(String key) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return null;
        }
        // Null means either that there is no context or that no value is stored under the key.
        return logContext.getVariable(key);
    }
}
