/*
 * Keeps a bill's LockStatus field in step with its workflow. The field is set to "1" when a
 * process starts. It is set back to "0" when a process ends, terminates or is withdrawn, but only
 * once every other process on the same bill has finished. Bills that cannot be found, or whose
 * type has no LockStatus property, are left unchanged.
 */
package kd.bos.workflow.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class NoCodeProcessPlugin implements IWorkflowPlugin {
    private Log log = LogFactory.getLog(getClass());

    private static final String LOCKSTATUS = "LockStatus";

    @Override
    public void notify(AgentExecution execution) {
        String event=execution.getEventName();
        String entityNumber = execution.getEntityNumber();
        String businessKey = execution.getBusinessKey();
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        if(dynObj==null){
            log.info(String.format("%s %s may have been deleted.",entityNumber,businessKey));
            return;
        }
        if(dynObj.getDynamicObjectType().getProperty(LOCKSTATUS)==null) {
            log.info(String.format("%s has no attribute %s",entityNumber,LOCKSTATUS));
            return;
        }
        Object lockStatus=dynObj.get(LOCKSTATUS);
        switch (event) {
            case "start":
                // Returning early avoids a redundant save when the bill is already locked.
                if("1".equals(lockStatus)){
                    log.info(String.format("The value of lockstatus is already 1. %s-%s",entityNumber,businessKey));
                    return;
                }
                dynObj.set(LOCKSTATUS,"1");
                SaveServiceHelper.save(new DynamicObject[]{dynObj});
                break;
            case "end":
            case "terminate":
            case "procInstWithdraw":
                if("0".equals(lockStatus)){
                    log.info(String.format("The value of lockstatus is already 0. %s-%s",entityNumber,businessKey));
                    return;
                }
                // Scope executions for the same business key are queried; more than one row means
                // other process instances may exist on the bill.
                QFilter[] filters={new QFilter("businessKey","=",businessKey),new QFilter("scope","=",true)};
                DynamicObjectCollection result=QueryServiceHelper.query("wf_execution","activityid,processinstanceid",filters);
                int size = result.size();
                if(size>1) {
                    int count=0;
                    for(DynamicObject execEntity:result) {
                        long procInstId = execEntity.getLong("processinstanceid");
                        // Rows of the process that raised this event are not counted.
                        if(procInstId == execution.getProcessInstanceId()){
                            continue;
                        }
                        String actId = execEntity.getString("activityid");
                        // Another instance counts as finished when its activity id ends in an
                        // end-event name followed by digits, such as "xEndNoneEvent1".
                        if(actId!=null&&actId.matches(".+(EndTerminateEvent|EndNoneEvent)\\d+")){
                            count++;
                        }
                    }
                    // The bill is unlocked only if every other row is finished. For example, with
                    // 3 rows, the current one and two ended ones give count 2, which equals size -
                    // 1.
                    if(count == size - 1) {
                        log.info(String.format("lock and update billState. %s-%s",entityNumber,businessKey));
                        String lockKey = String.format("wf/nocode/updateBillLockState/%s", businessKey);
                        // A distributed lock per business key serializes this update. If it is not
                        // acquired within 60 seconds, LockStatus stays unchanged.
                        try (DLock lock= DLock.create(lockKey,"update bill lockState 0").fastMode()){
                            boolean canLock=lock.tryLock(60*1000);
                            if(canLock){
                                dynObj.set(LOCKSTATUS,"0");
                                SaveServiceHelper.save(new DynamicObject[]{dynObj});
                            }
                        }
                    }else{
                        log.info(String.format("There are other processes for this bill. %s-%s",entityNumber,businessKey));
                    }
                    return;
                }
                // With at most one scope execution, no other process blocks the unlock.
                dynObj.set(LOCKSTATUS,"0");
                SaveServiceHelper.save(new DynamicObject[]{dynObj});
                break;
        }
    }
}
