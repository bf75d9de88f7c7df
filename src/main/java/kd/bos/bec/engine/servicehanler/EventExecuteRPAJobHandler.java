/*
 * Creates a task in an RPA service when an event job runs. The subscription config stored in the
 * job configuration supplies a process code, a robot id and a parameter list. Each parameter's
 * keys are renamed and any "${...}" value is evaluated as an expression before the remote addTask
 * call. Progress, timings and the returned task id or the failure reason are gathered in one
 * StringBuilder. The finally block logs it and, once an event log entry exists, saves it as that
 * entry's content.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class EventExecuteRPAJobHandler extends AbstractEventServiceJobHandler{
    public static final String TYPE = "event-execute-rpa";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event rpa service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {


        long begin = System.currentTimeMillis();
        log.info(String.format("执行RpacpExecuteRPAJobHandler：%s", begin));

        // This restored context supplies the triggering event for expression evaluation and is the
        // basis of the event log entry.
        EventDispatchContext edContext = restoreEventContext(configuration);

        StringBuilder sb = new StringBuilder();
        // 开始执行RPA服务
        sb.append(ResManager.loadKDString("开始执行调用RPA服务：", "EventExecuteRPAJobHandler_1", "bos-wf-engine"));
        EventLogEntity evtLog = null;

        // The configuration is restored again just to read the subscription JSON. procCode and
        // robotId must be present, since toString on a missing entry throws a
        // NullPointerException.
        String subConfig = restoreEventContext(configuration).getSubscriptionConfig();
        Map<String,Object> proceParm = SerializationUtils.fromJsonString(subConfig,Map.class);
        String procCode = proceParm.get("procCode").toString();//流程编号
        String robotId = proceParm.get("robotId").toString();//机器人id

        // Each element of parms is one parameter description, a map of configured key names to
        // string values.
        List<HashMap<String,String>> parmsResult =  (ArrayList<HashMap<String,String>>) proceParm.get("parms");

        // Parameters are resolved before the try block, so a failing expression propagates before
        // any event log entry exists and nothing is saved.
        List<HashMap<String,String>> pResult  = getRealList(parmsResult,configuration,edContext);

        try {
            // evtLog is assigned only after these steps succeed. If they throw, the finally block
            // still logs the text but skips saving because evtLog is null.
            transferEvtLine(job, commandContext, sb, edContext);
            if (WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }
            evtLog = buildEventLog(edContext, job);
            long beginSendMessage = System.currentTimeMillis();
            log.info(String.format("调用新建RPA任务接口：%s", beginSendMessage));
            sb.append(ResManager.loadKDString("开始新建任务!", "EventExecuteRPAJobHandler_3", "bos-wf-engine"));

            // The remote call receives procCode, robotId, an empty string and the resolved
            // parameter maps, and its result is cast to String as the task id.
            String taskId = (String)DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask",new Object[]{procCode,robotId,"",pResult});
            long endSendMessage = System.currentTimeMillis();
            log.info(String.format("调用新建RPA任务接口完成：%s", endSendMessage));

            sb.append(String.format(ResManager.loadKDString("流程编号:%1$s：新建任务完成。耗时%2$dms。任务id为:%3$s。任务执行情况请进入【RPA服务云-RPA控制台-任务列表】查看", "EventExecuteRPAJobHandler_4", "bos-wf-engine"), procCode,
                    endSendMessage - beginSendMessage, taskId));

        }catch (Exception e){
            // The failure text holds the exception message followed by the resolved parameters.
            // Rethrowing lets the caller see the job as failed after the message is recorded.
            sb.append(String.format(ResManager.loadKDString("新建任务失败，失败原因:%s", "EventExecuteRPAJobHandler_7", "bos-wf-engine"), e.getMessage()+pResult.toString()));
            throw e;
        }
        finally {
            long end = System.currentTimeMillis();
            log.info(String.format("EventSendMsgJobHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("执行RpacpExecuteRPAJobHandler耗时：", "EventExecuteRPAJobHandler_9", "bos-wf-engine")).append(end - begin)
                    .append("ms。");

            log.info(sb.toString());
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }

    }

    /**
     * Builds a fresh list of fresh maps, one per input map, with keys translated by getRealResult.
     * Only the entry translated to "Value" is evaluated, and the others are copied. For example,
     * {"name_parm":"amt","value_parm":"5"} becomes {"Name":"amt","Value":"5"}. Unknown keys all
     * map to "", so if a map has several, they overwrite each other. An empty input list yields an
     * empty list.
     */
    private static List<HashMap<String,String>> getRealList (List<HashMap<String,String>> list,String configuration,EventDispatchContext edContext) {
        List<HashMap<String,String>> pResult  = new ArrayList<>(16);
        for (HashMap<String,String> map : list) {
            HashMap<String, String> m = new HashMap<>();
            for (Map.Entry<String,String> entry : map.entrySet()) {

                String realResultKey = getRealResult(entry.getKey());
                String realResultVal = "";
                if(realResultKey.equals("Value")){
                    realResultVal= getRealValue(entry.getValue(),configuration,edContext);
                }else{
                    realResultVal= entry.getValue();
                }
                m.put(realResultKey,realResultVal);
            }
            pResult.add(m);
        }
        return pResult;
    }

    /**
     * Only a value that both starts with "${" and ends with "}" is evaluated. Any other value,
     * such as "abc", is returned unchanged.
     */
    private static String getRealValue (String value,String configuration,EventDispatchContext edContext){
        Object val = null;
        if(value.startsWith("${") && value.endsWith("}")){
            KDBizEvent event = edContext.getEvent();
            if (event instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) event;
                String entityNumber = entityEvent.getEntityNumber();
                List<String> businesskeys = entityEvent.getBusinesskeys();
                // 实体编号类型事件，按照businesskey获取完整业务对象数据
                String businesskey = businesskeys.get(0);
                VariableScope bvs = new BusinessModelVariableScope(businesskey, entityNumber);
                // The business object is loaded by key and entity number, and the expression is
                // evaluated against it within a business-model variable scope.
                val = ExpressionCalculatorUtil.parseValue(BusinessDataServiceHelper.loadSingle(businesskey, entityNumber), bvs, value, new HashMap());
            }else{
                // For non-entity events the configuration's "json" entry is used as the source
                // JSON of the variable scope, and no data object is loaded.
                Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
                String json = (String)payload.get("json");
                VariableScope bvs = new EventModelVariableScope(json);
                val = ExpressionCalculatorUtil.parseValue(null, bvs, value, new HashMap());
            }
        }else{
            val = value;
        }
        // A null result from the expression becomes an empty string.
        return val == null ? "" : String.valueOf(val);
    }

    /**
     * Translates configured parameter key names into the names sent to the RPA service. Any key
     * not listed yields an empty string.
     */
    private static String getRealResult (String parm){
        String result = "";
        switch (parm){
            case "required_parm":
                result = "IsEmpty";
                break;
            case "des_parm":
                result = "Desc";
                break;
            case "type_parm":
                result = "Type";
                break;
            case "help":
                result = "Help";
                break;
            case "fileextname":
                result = "FileExtName";
                break;
            case "value_parm":
                result = "Value";
                break;
            case "itempos":
                result = "ItemPos";
                break;
            case "childnode":
                result = "ChildNode";
                break;
            case "name_parm":
                result = "Name";
                break;
            default:
                return  result;
        }
        return result;
    }
}
