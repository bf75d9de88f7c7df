/*
 * Turns a user-reference condition argument into user display names in one language, comma-joined
 * when there are several. parseExpression first picks the language with getLang. For each user it
 * then reads the "name" property, taking the ILocaleString item for that language. When that is
 * null it falls back to getUserName, which loads the user by id. Id strings are split on commas
 * and each id is looked up by id; unparsable ids and unsupported argument types raise KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 用于解析流程的用户名称变量（也可以手动设定流程变量），此实现的变量只会查询用户名称（不应该会用于非用户的名称，例如角色，岗位等）
 *
 */
public class ProcUserNameParseImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        Object result = null;
        // The language is resolved even when the argument turns out to be null.
        String lang = getLang(execution);
        if(param == null){
            return null;
        }
        if(param instanceof Long){
            Long uid = (Long)param;
            result = getUserName(uid, lang);
        }else if(param instanceof DynamicObject){
            DynamicObject dynObj = (DynamicObject) param;

            Long uid = dynObj.getLong("id");
            // A multi-language name is read in lang, as in the collection and list branches; a
            // name missing in lang is looked up by id.
            result = dynObj.get("name");
            if(result instanceof ILocaleString)
                result = ((ILocaleString)result).getItem(lang);
            if( result == null){
                result = getUserName(uid, lang);
            }
        }else if(param instanceof DynamicObjectCollection){
            DynamicObjectCollection users = (DynamicObjectCollection)param;
            StringBuilder sb = new StringBuilder();
            // A name that is null is looked up by id, and getUserName returns "" rather than null.
            // So users "Alice" and an unknown user build ",Alice," and give "Alice,".
            for(int i=0;i<users.size();i++){
                Object tmp = users.get(i).get("name");
                if(tmp instanceof ILocaleString)
                    tmp = ((ILocaleString)tmp).getItem(lang);

                if(tmp == null){
                    tmp = getUserName(users.get(i).getLong("id"), lang);
                }
                if(tmp != null){
                    sb.append(',').append(tmp);
                }
            }
            // Strips the leading comma; an empty collection leaves result null.
            if(sb.length()>1){
                result = sb.substring(1);
            }
        }else if(param instanceof String){
            if(WfUtils.isNotEmptyString(param)){
                try {
                    String paramStr = param.toString();
                    if(paramStr.contains(",")){
                        String[] uidArr = paramStr.split(",");
                        String t;
                        for(int i=0;i<uidArr.length;i++){
                            // Blank tokens between commas are skipped, so "1,,2" looks up only 1
                            // and 2.
                            if(WfUtils.isNotEmpty(uidArr[i])){
                                t = getUserName(Long.valueOf(uidArr[i]), lang);
                                // While result is not yet a non-empty string, it takes t directly,
                                // so no leading comma appears; later empty names are not appended.
                                if(WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)){
                                    result = result+","+t;
                                }else if(!WfUtils.isNotEmptyString(result))
                                    result = t;
                            }
                        }
                    }else{
                        Long uid = Long.valueOf(paramStr);
                        result = getUserName(uid, lang);
                    }
                } catch (Exception e) {
                    // The message includes the raw argument, and any failure inside the block, not
                    // just number parsing, ends here.
                    throw new KDException(WFErrorCode.conditionParseError(), String.format(ResManager.loadKDString("解析ProcUserNameParseImpl出错，参数[%s]!","ProcUserNameParseImpl_1","bos-wf-engine",new Object[0]),param));
                }
            }
        }else if(param instanceof List){
            // An empty list yields null; otherwise only the first element decides the branch, and
            // other element types leave result null.
            if(((List)param).isEmpty()){
                return null;
            }
            if(((List)param).get(0) instanceof DynamicObject){
                StringBuilder sb = new StringBuilder();
                for(DynamicObject d : (List<DynamicObject>)param){
                    Object tmp = d.get("name");
                    if(tmp instanceof ILocaleString)
                        tmp = ((ILocaleString)tmp).getItem(lang);
                    if(tmp == null){
                        tmp = getUserName(d.getLong("id"), lang);
                    }
                    if(tmp != null){
                        sb.append(',').append(tmp);
                    }
                }
                if(sb.length()>1){
                    result = sb.substring(1);
                }
            }else if(((List)param).get(0) instanceof DynamicObjectCollection){
                StringBuilder sb = new StringBuilder();
                for(DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
                    for(DynamicObject d : collection){
                        Object tmp = d.get("name");
                        if(tmp instanceof ILocaleString)
                            tmp = ((ILocaleString)tmp).getItem(lang);
                        if(tmp == null){
                            tmp = getUserName(d.getLong("id"), lang);
                        }
                        if(tmp != null){
                            sb.append(',').append(tmp);
                        }
                    }
                }
                if(sb.length()>1){
                    result = sb.substring(1);
                }
            }
        }else {
            throw new KDException(WFErrorCode.conditionParseError(), String.format(ResManager.loadKDString("解析ProcUserNameParseImpl出错，参数[%s]!","ProcUserNameParseImpl_1","bos-wf-engine",new Object[0]),param));
        }

        return result;
    }

    /**
     * Starts from the request context's language, or zh_CN when there is no request context. Only
     * inside an active command context may the execution's "Lang" variable override it, and only
     * when that variable is a String.
     */
    private String getLang(AgentExecution execution){
        String lang = Optional.ofNullable(RequestContext.get())
                .map(RequestContext::getLang)
                .map(Lang::toString)
                .orElseGet(Lang.zh_CN::toString);

        CommandContext commandContext = Context.getCommandContext();
        if(commandContext == null){
            return lang;
        }

        // When the execution is null or has no "Lang" value, a plain Object stands in, and it
        // fails the String check below.
        Object o = Optional.ofNullable(execution)
                .map(e -> e.getVariable("Lang"))
                .orElseGet(Object::new);
        if(o instanceof String){
            return (String)o;
        }else
            return lang;
    }

    /**
     * The user's name in lang; "" rather than null when the user, the name or its item for lang is
     * missing.
     */
    private String getUserName(Long userId, String lang){
        User user = WfUtils.findUserById(userId);
        if(user == null) {
            return "";
        }
        ILocaleString name = user.getName();

        if (name == null) {
            return "";
        }

        String nameItem = name.getItem(lang);
        if (nameItem == null) {
            return "";
        }
        return nameItem;
    }
}
