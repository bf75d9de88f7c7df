/*
 * Turns the block tree collected in a LogContext into HTML paragraphs and swaps ${type|id}
 * placeholders in the text for display names. parseLog(LogContext) first gathers the ids recorded
 * in the context's basic data and loads names for user, role, org and position ids. It loads them
 * from the user service and from the wf_role, bos_org and bos_position entities, then passes the
 * resulting type-to-id-to-name map to parseLog(LogContext, Map). That method walks the root
 * block's queue depth first. Nested blocks recurse with their own level, and each text entry
 * becomes one indented paragraph whose placeholders are replaced before its text is HTML-escaped.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.html.HtmlEscapers;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * description:解析日志类，默认的解析
 * 根据日志模块提供的数据进行解析以及对数据中${type|id}这样格式进行解析
 */
public class ParseLog implements IParseLog {

    /**
     * Records substitution failures at info level.
     */
    protected static Log logger = LogFactory.getLog(ParseLog.class);


    /**
     * 对应获取到人员id，角色id的正则，格式为${type|id}
     */
    private String patternString = "\\$\\{([a-z\\|0-9]+)\\}";

    /**
     * description:解析日志模块提供的数据
     */
    @Override
    public String parseLog(LogContext logContext, Map<String, Map<Long, String>> collectorData) {
        // Output builds up here across the whole recursive walk; with no root block the result is
        // an empty string.
        StringBuilder logData = new StringBuilder();
        //获取日志模块的最外层数据，层级关系在LogBlock中的level中获取
        ILogItem logBlock = logContext.getRootLogBlock();
        if (logBlock != null) {
            // The walk starts at the root's own level, and queue entries that are neither LogBlock
            // nor StringBuilder are skipped.
            iteratorBlockData(logData, logBlock.getQueue(), logBlock.getLevel(), collectorData);
        }
        return logData.toString();
    }

    @Override
    public String parseLog(LogContext logContext) {
        // This is null when the context recorded no ids, and then every placeholder is left in the
        // text unchanged.
        Map<String, Map<Long, String>> participanrMap = fetchParticipantById(logContext);
        return parseLog(logContext, participanrMap);
    }

    /**
     * description:解析日志模块提供的数据
     */
    private void iteratorBlockData(StringBuilder logData, LinkedList<Object> queue, int level, Map<String, Map<Long, String>> collectorData) {
        // Queue order is output order, so a nested block's paragraphs appear exactly where that
        // block sits among its parent's lines.
        for (Object data : queue) {
            if (data instanceof LogBlock) {
                iteratorBlockData(logData, ((LogBlock) data).getQueue(), ((LogBlock) data).getLevel(), collectorData);
            } else if (data instanceof StringBuilder) {
                // Levels at or below zero render like level 1, with no indent.
                if (level <= 0) {
                    level = 1;
                }
                // The indent is two em per level past the first: level 1 gives 0em and level 3
                // gives 4em.
                logData.append("<p style=\"font-size:12px;color:#666666;line-height:21px;font-family:'微软雅黑';word-break:break-all;text-indent:").append((level - 1) * 2).append("em\">");
                String dataRe = regularMatchingAndSubstitution(data.toString(), collectorData);
                // The text and the names in it are escaped, so they show as written in the page.
                logData.append(HtmlEscapers.htmlEscaper().escape(dataRe)).append("<br/> </p>");
            }
        }
    }


    /**
     * description:使用正则匹配${type|id}这样格式的替换为人员名，这里id可以是用户，角色，组织，岗位等，具体参考LogContext basicDataMap这个map参数
     */
    public String regularMatchingAndSubstitution(String data, Map<String, Map<Long, String>> participanrMap) {
        // With no names at all the text is returned as is, placeholders included.
        if (participanrMap == null || participanrMap.size() == 0) {
            return data;
        }
        StringBuffer re = new StringBuffer();
        try {
            // This matches ${ followed by lowercase letters, digits and pipes, then }; markers
            // with uppercase or other characters stay as plain text.
            Matcher matcher = Pattern.compile(patternString).matcher(data);
            while (matcher.find()) {
                String participantId = matcher.group();
                // Strips the leading ${ and the trailing }: ${user|12} leaves user|12, which
                // splits into type user and id 12.
                String subString = data.substring(matcher.start() + 2, matcher.end() - 1);
                String[] str = subString.split("\\|");
                Map<Long, String> names = participanrMap.get(str[0]);
                // Ids are looked up as Long, so the text after the pipe must parse as a long; for
                // ${role|7} with role mapped to {7 -> name}, that name is used.
                String name = names == null ? null : names.get(Long.valueOf(str[1]));
                // Unknown ids, and ids of an unlisted type, keep their numeric text in place of a
                // name; the name is put in as it is written.
                matcher.appendReplacement(re, Matcher.quoteReplacement(matcher.group().replace(participantId, name == null ? str[1] : name)));
            }
            // Copies the text after the last match; without this step everything after the final
            // placeholder would be lost.
            matcher.appendTail(re);
        } catch (KDException e) {
            logger.info("regular regularMatching and Substitution is faile" + WfUtils.getExceptionStacktrace(e));
        }
        // re stays empty for empty input, or when a failure comes before the first replacement;
        // the original text is then returned.
        if (re.length() > 0) {
            return re.toString();
        }

        return data;
    }


    /**
     * description:获取对应的参与者id
     */
    private Map<String, Map<Long, String>> fetchParticipantById(LogContext logContext) {
        Set<Map.Entry<String, Set<Object>>> entSet;
        Map<String, Set<Object>> participant = logContext.getBasicData();
        // An empty map gives null rather than an empty map, and both make the substitution return
        // the text unchanged.
        if (participant.size() == 0) {
            return null;
        }
        // Keyed by the same type strings that appear before the pipe in placeholders.
        Map<String, Map<Long, String>> participanrMap = new HashMap<>();
        entSet = participant.entrySet();
        for (Map.Entry<String, Set<Object>> entry : entSet) {
            // Only user, role, org and position are resolved. Other keys are dropped, and their
            // placeholders then keep their ids.
            switch (entry.getKey()) {
                case "user":
                    Map<Long, String> user = getUserNameById(entry.getValue());
                    participanrMap.put("user", user);
                    break;
                case "role":
                    Map<Long, String> role = getRoleNameById(entry.getValue());
                    participanrMap.put("role", role);
                    break;
                case "org":
                    Map<Long, String> org = getOrgNameById(entry.getValue());
                    participanrMap.put("org", org);
                    break;
                case "position":
                    Map<Long, String> positions = getPositionNameById(entry.getValue());
                    participanrMap.put("position", positions);
                    break;
                default:
                    break;
            }

        }
        return participanrMap;
    }

    /**
     * Each id must be a Long or a String holding a decimal long; any other type fails the cast.
     */
    private List<Long> dataTypeConversion(Set<Object> particiantIds) {
        List<Long> ids = new ArrayList<>();
        for (Object id : particiantIds) {
            if (id instanceof Long) {
                ids.add((Long) id);
            } else {
                ids.add(Long.valueOf(((String) id)));
            }
        }
        return ids;
    }

    /**
     * Ids the user service does not return get no entry, so their placeholders keep the id.
     */
    private Map<Long, String> getUserNameById(Set<Object> particiantIds) {
        final List<Map<String, Object>> users = UserServiceHelper.getUserInfoByID(dataTypeConversion(particiantIds));
        Map<Long, String> names = new HashMap<>(users.size());
        for (Map<String, Object> user : users) {
            names.put((Long) user.get("id"), (String) user.get("name"));
        }
        return names;
    }

    private Map<Long, String> getRoleNameById(Set<Object> particiantIds) {
        // Reads only id and name for all the collected ids in one query. The org and position
        // lookups below do the same with bos_org and bos_position.
        DynamicObject[] roles = BusinessDataServiceHelper.load("wf_role", "id,name", new QFilter[]{new QFilter("id", "in", dataTypeConversion(particiantIds))});
        Map<Long, String> names = new HashMap<>(roles.length);
        for (DynamicObject role : roles) {
            names.put(role.getLong("id"), role.getString("name"));
        }
        return names;
    }

    private Map<Long, String> getOrgNameById(Set<Object> particiantIds) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", dataTypeConversion(particiantIds))});
        Map<Long, String> names = new HashMap<>(orgs.length);
        for (DynamicObject org : orgs) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        return names;
    }

    private Map<Long, String> getPositionNameById(Set<Object> positionIds) {
        DynamicObject[] positions = BusinessDataServiceHelper.load("bos_position", "id,name", new QFilter[]{new QFilter("id", "in", dataTypeConversion(positionIds))});
        Map<Long, String> names = new HashMap<>(positions.length);
        for (DynamicObject position : positions) {
            names.put(position.getLong("id"), position.getString("name"));
        }
        return names;
    }

}
