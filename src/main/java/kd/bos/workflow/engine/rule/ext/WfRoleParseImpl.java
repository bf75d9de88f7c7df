/*
 * Collects user ids from a condition argument and returns the workflow role ids that
 * OrgRelationUtil.getWfRoleIdByUids gives for them, with Boolean.TRUE as its second argument. The
 * accepted shapes are a Long, a DynamicObject, a collection or list of them, or a comma-separated
 * id string. A null argument or an empty list returns null. Unparsable ids or unsupported types
 * raise KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 解析工作流解析角色的流程条件中的表达式
 */
public class WfRoleParseImpl implements IExtExpressionParse{

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if(param == null){
            return null;
        }
        // An empty string, or a list whose first element is neither kind, leaves this list empty,
        // and it is still passed to the role lookup.
        List<Long> userIds = new ArrayList<>(1);
        if(param instanceof Long){
            userIds.add((Long)param);
        }else if(param instanceof DynamicObject){
            // User objects contribute their "id" property.
            userIds.add(((DynamicObject) param).getLong("id"));
        }else if(param instanceof DynamicObjectCollection){
            DynamicObjectCollection users = (DynamicObjectCollection)param;
            users.forEach(user -> userIds.add(user.getLong("id")));
        }else if(param instanceof String){
            if(WfUtils.isNotEmptyString(param)){
                try {
                    String paramStr = param.toString();
                    if(paramStr.contains(",")){
                        String[] uidArr = paramStr.split(",");
                        for(int i=0;i<uidArr.length;i++){
                            // Blank tokens between commas are skipped, so "1,,2" adds ids 1 and 2.
                            if(WfUtils.isNotEmpty(uidArr[i])){
                                userIds.add(Long.valueOf(uidArr[i]));
                            }
                        }
                    }else{
                        userIds.add(Long.valueOf(paramStr));
                    }
                } catch (Exception e) {
                    // The message ends with the raw argument, to show which value failed.
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResManager.loadKDString("属于工作流条件解析错误，传入用户id不能转化为正确的Long类型，请检查,param:","WfRoleParseImpl_1","bos-wf-engine",new Object[0]));
                    sb.append(param);
                    throw new KDException(WFErrorCode.conditionParseError(), sb);
                }
            }
        }else if(param instanceof List){
            // An empty list returns null without calling the role lookup.
            if(((List)param).isEmpty()){
                return null;
            }
            // The first element alone decides whether the list holds user objects or collections
            // of them.
            if(((List)param).get(0) instanceof DynamicObject){
                for(DynamicObject d : (List<DynamicObject>)param){
                    userIds.add(d.getLong("id"));
                }
            }else if(((List)param).get(0) instanceof DynamicObjectCollection){
                for(DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
                    for(DynamicObject obj : collection){
                        userIds.add(obj.getLong("id"));
                    }
                }
            }
        }else {
            throw new KDException(WFErrorCode.conditionParseError(),ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查","WfRoleParseImpl_2","bos-wf-engine",new Object[0]));
        }

        return OrgRelationUtil.getWfRoleIdByUids(userIds, Boolean.TRUE);
    }
}
