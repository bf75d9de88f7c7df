/*
 * Turns an organisation-membership condition argument into one comma-separated string of BS org
 * ids. parseExpression reduces the argument to org ids: a Long, a DynamicObject, a collection or
 * list of them, or a comma-separated id string. It passes each id to getBSOrgIdsByOrgId, which
 * asks OrgRelationUtil for the ids under view type "01", drops the queried id and joins the rest.
 * The per-id strings are joined with commas, and an unsupported argument type raises KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 解析组织相关流程条件中的属于组织表达式
 */
public class BSOrgParseImpl implements IExtExpressionParse{

    protected static Log logger  = LogFactory.getLog(BSOrgParseImpl.class);

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // A null argument yields null without any lookup.
        if(param == null){
            return null;
        }
        Object result = null;

        if(param instanceof Long){
            Long orgId = (Long)param;
            result = getBSOrgIdsByOrgId(orgId, execution);
        }else if(param instanceof DynamicObject){
            DynamicObject dynObj = (DynamicObject) param;
            // An org object is identified by its "id" property.
            Long orgId = dynObj.getLong("id");
            result = getBSOrgIdsByOrgId(orgId, execution);
        }else if(param instanceof DynamicObjectCollection){
            String orgIds;
            DynamicObjectCollection orgs = (DynamicObjectCollection)param;
            StringBuilder sb = new StringBuilder();
            // Each non-empty lookup is prefixed with a comma, so ids giving "10,11" and then ""
            // build ",10,11" and empty lookups add no stray separator.
            for(int i=0;i<orgs.size();i++){
                orgIds = getBSOrgIdsByOrgId(orgs.get(i).getLong("id"), execution);
                if(WfUtils.isNotEmpty(orgIds)){
                    sb.append(',').append(orgIds);
                }
            }
            // Drops the leading comma; when nothing was appended, result stays null.
            if(sb.length()>1){
                result = sb.substring(1);
            }
        }else if(param instanceof String){
            // An empty string leaves result null.
            if(WfUtils.isNotEmptyString(param)){
                try {
                    String paramString = param.toString();
                    if(paramString.contains(",")){
                        String[] oidArr = paramString.split(",");
                        String t;
                        for(int i=0;i<oidArr.length;i++){
                            if(WfUtils.isNotEmpty(oidArr[i])){
                                // A token such as " 3" makes Long.valueOf fail, and the catch
                                // below turns that into KDException.
                                t = getBSOrgIdsByOrgId(Long.valueOf(oidArr[i]), execution);
                                // While result is not yet a non-empty string, it is replaced by t,
                                // so early empty lookups leave no leading comma; if every lookup
                                // is empty, the result is the last lookup's value rather than
                                // null.
                                if(WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)){
                                    result = result+","+t;
                                }else if(!WfUtils.isNotEmptyString(result))
                                    result = t;
                            }
                        }
                    }else{
                        Long orgId = Long.valueOf(paramString);
                        result = getBSOrgIdsByOrgId(orgId, execution);
                    }

                } catch (Exception e) {
                    // Any exception raised in the block, including one from the lookup itself, is
                    // reported as this id-conversion error.
                    throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于组织条件解析错误，传入用户id不能转化为正确的Long类型，请检查","BSOrgParseImpl_1","bos-wf-engine",new Object[0]));
                }
            }
        }else if(param instanceof List){
            // An empty list yields null.
            if(((List)param).isEmpty()){
                return null;
            }
            // Only the first element decides how the list is read; a list of any other element
            // type leaves result null.
            if(((List)param).get(0) instanceof DynamicObject){
                StringBuilder sb = new StringBuilder();
                for(DynamicObject d : (List<DynamicObject>)param){
                    String orgIds = getBSOrgIdsByOrgId(d.getLong("id"), execution);
                    if(WfUtils.isNotEmpty(orgIds)){
                        sb.append(',').append(orgIds);
                    }
                }
                if(sb.length()>1){
                    result = sb.substring(1);
                }
            }else if(((List)param).get(0) instanceof DynamicObjectCollection){
                StringBuilder sb = new StringBuilder();
                for(DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
                    for(DynamicObject i : collection){
                        String orgIds = getBSOrgIdsByOrgId(i.getLong("id"), execution);
                        if(WfUtils.isNotEmpty(orgIds)){
                            sb.append(",").append(orgIds);
                        }
                    }
                }
                if(sb.length()>1){
                    result = sb.substring(1);
                }

            }
        }else {
            // Any other argument type is rejected.
            throw new KDException(WFErrorCode.conditionParseError(),ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查","BSOrgParseImpl_2","bos-wf-engine",new Object[0]));
        }

        return result;
    }

    /**
     * orgId must be non-null because its string form is removed from the set below; the order of
     * ids in the output follows the set's iteration order.
     */
    public String getBSOrgIdsByOrgId(Long orgId, AgentExecution execution){

        String orgViewType = "01";
        Set<String> dBSOrgIds = OrgRelationUtil.getBSOrgIdsByOrgId(orgId, orgViewType);
        // 移除自身（如果自身传入的是BS组织id，就需要移除自身）
        dBSOrgIds.remove(orgId.toString());

        StringBuilder sb = new StringBuilder();
        String orgIds = "";
        for(String i : dBSOrgIds){
            sb.append(i).append(",");
        }

        // Trims the trailing comma, so {"5","6"} gives "5,6"; an empty set gives "".
        if(sb.length() > 0)
            orgIds = sb.substring(0, sb.length()- 1);
        return orgIds;
    }
}
