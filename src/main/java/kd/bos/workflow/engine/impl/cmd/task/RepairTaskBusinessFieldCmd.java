/*
 * Rewrites the business-field columns of workflow task rows in batches, resuming from a progress
 * map that is stored as JSON in the configuration center. execute parses that map and picks a
 * bounded list of entity/scope pairs, with wf_task pairs ahead of wf_hitaskinst pairs. For each
 * pair it loads one page of tasks, recomputes their fields and batch-writes the main table, the _l
 * locale table and the _A split table; history tasks also have their comment rows rewritten. A
 * full page moves the scope's resume date back to the oldest task seen, while a short page drops
 * the scope. The changed map is serialized and saved back at the end, so the next run continues
 * where this one stopped.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.feature.taskfield.TaskExtendFieldHelper;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * 补偿流程任务数据，刷新业务字段值
 */
public class RepairTaskBusinessFieldCmd implements Command<Void> {

    /**
     * Default page size when the configured size is blank; the same number is also the JDBC batch
     * size for every write.
     */
    private static final int UPDATE_SIZE = 300;

    /**
     * Default cap on how many entity/scope pairs one run processes.
     */
    private static final int UPDATE_TIMES = 5;

    /**
     * Default cutoff for the history scope, used when no cutoff is configured.
     */
    private static final String UPDATE_LASTDATE = "2022-5-10 00:00:00";

    private static final String KEY_SIZE = "workflow.task.needUpdateExtField.size";

    private static final String KEY_TIMES = "workflow.task.needUpdateExtField.times";

    /**
     * Configuration key for that history cutoff; its value must use the STR_DATEFORMAT pattern.
     */
    private static final String KEY_HISTASKUPDATELASTDATE = "workflow.task.needUpdateExtField.hitask.lastdate";
    private static final String STR_WFTASK = "wf_task";
    private static final String STR_WFHITASK = "wf_hitaskinst";
    /**
     * Prefix that marks a field alias as living in the _A split table.
     */
    private static final String STR_APOINT = "A.";
    private static final String STR_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Field keys whose values are locale strings; they are written to the main table and to the
     * per-language _l table.
     */
    private static final String[] MULFIELDARR = new String[] {"biz_strmul1","biz_strmul2"};
    /**
     * JSON 字符串，key 是实体编码；
     * value 为旧格式的日期字符串，或新格式的 map（key 是 scope，value 是字段与日期字符串的映射）
     */
    private String entityNumbers;

    private Log logger = LogFactory.getLog(RepairTaskBusinessFieldCmd.class);

    public RepairTaskBusinessFieldCmd(String entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A blank progress string means nothing is pending, so the command returns without
        // touching the stored configuration.
        if( StringUtils.isBlank(entityNumbers)){
            return null;
        }
        // 最外围的数据结构，key是字段描述表的number
        Map<String ,Object> needUpdateMap = SerializationUtils.fromJsonString(entityNumbers ,Map.class);

        Object confSize = WfConfigurationUtil.getConfigCenterVal(KEY_SIZE);
        Object confTimes = WfConfigurationUtil.getConfigCenterVal(KEY_TIMES);
        Object confHiTaskUpdateLastDate = WfConfigurationUtil.getConfigCenterVal(KEY_HISTASKUPDATELASTDATE);
        // A configured value must be a string holding an integer; a non-numeric value makes
        // parseInt throw before any write happens.
        int size = StringUtils.isNotBlank(confSize) ?
                Integer.parseInt((String)confSize) : UPDATE_SIZE;
        int times = StringUtils.isNotBlank(confTimes) ?
                Integer.parseInt((String) confTimes) : UPDATE_TIMES;
        logger.info(String.format("RepairTaskBusinessFieldCmd_startrepairdata：size%s, times%s", size, times));
        // Entries have the form "entityNumber#scope", and there are at most times of them, e.g. at
        // most 5 with the default.
        List<String> needUpdateEntitys= getUpdateEntitys(needUpdateMap,times);
        // key是scope,value是expand表对应字段
        Map<String,LinkedHashMap<String,String>> taskFieldMap = new HashMap<>(2);
        // One formatter is shared by all iterations, which is possible because this forEach runs
        // sequentially.
        final DateFormat format =  new SimpleDateFormat(STR_DATEFORMAT);
        needUpdateEntitys.forEach(entry -> {
            // arr[0] is the entity number and arr[1] the scope, as joined by buildTempValue.
            String arr[] = entry.split("#");
            String entityNumber = arr[0];
            String scope = arr[1];
            Object entityObj = needUpdateMap.get(entityNumber);
            boolean isNewFormat = true;
            String dateStr;
            Map<String, Map<String, String>> tempEntityMap = null;

            if (entityObj instanceof Map){
                // 新的数据格式
                tempEntityMap= (Map<String, Map<String, String>>) entityObj;
                Map<String, String> scopeObj = ((Map<String, Map<String, String>>) entityObj).get(scope);
                // The scope's start point is the greatest of its per-field date strings in
                // descending string order; for strings of equal width in STR_DATEFORMAT, that is
                // the latest time.
                dateStr= scopeObj.values().stream().sorted(Comparator.reverseOrder()).findFirst().get();
            }else {
                // 旧的数据格式
                isNewFormat = false;
                dateStr= (String) entityObj;
            }
            Date date;
            // An unparsable string falls back to the current time, so the query starts from now
            // instead of failing.
            try {
                date = format.parse(dateStr);
            } catch (Exception e) {
                date = new Date();
                logger.info( "日期转换报错：" + e.getMessage());
            }
            // Tasks come back newest first, with at most size of them.
            List<Entity> tasks = getTaskEntitys(scope,entityNumber,date,size);
            List<Object[]> mainTableParams = new ArrayList<>();
            Map<String,List<Object[]>> mulTableParams = new HashMap<>();
            List<Object[]> extendTableParams =new ArrayList<>();
            List<Object> ids = new ArrayList<>();
            LinkedHashMap<String,String> taskField = getBusinessField(scope,taskFieldMap);
            // All parameter lists are filled in task order, so index i in mainTableParams,
            // extendTableParams and ids refers to the same task; executeUpdateHicomementSql relies
            // on this.
            calcAndCollectParams(tasks,taskField,mainTableParams,extendTableParams,mulTableParams,ids,scope);
            // An empty page skips the writes but still reaches the scope removal below.
            if (WfUtils.isNotEmptyForCollection(tasks)) {
                logger.info( "RepairTaskBusinessFieldCmd_开始写库");
                // 批量更新任务数据
                if (STR_WFTASK.equals(scope)) {
                    executeUpdateSql("t_wf_task", taskField,ids,mainTableParams,extendTableParams,mulTableParams,size);
                }else {
                    executeUpdateSql("t_wf_hitaskinst", taskField,ids,mainTableParams,extendTableParams,mulTableParams,size);
                    // History tasks push the same values to their comment rows, reusing the task
                    // rows with comment ids in place of task ids.
                    executeUpdateHicomementSql(taskField, ids, mainTableParams, extendTableParams, mulTableParams, size);
                }
                logger.info( "RepairTaskBusinessFieldCmd_写库完成");
            }
            // A full page means older tasks may remain; a short one means the scope is finished.
            // For example, with size 300, 300 rows move the resume date back, while 120 rows drop
            // the scope.
            if( tasks.size() == size){
            //更新最小日期
                Date lastDate =  tasks.get(size -1).getCreateDate();
                if ( isNewFormat && null != tempEntityMap){
                    String formatDate = format.format(lastDate);
                    Date uptLastDate = null;
                    try {
                        // The cutoff is the configured value, or else the default constant; if
                        // parsing fails it stays null and the cutoff test below is skipped.
                        uptLastDate = format.parse((null ==confHiTaskUpdateLastDate?UPDATE_LASTDATE:(String) confHiTaskUpdateLastDate));
                    } catch (ParseException e) {
                        logger.info("format updateLastDate is error, errorinfo is:"+confHiTaskUpdateLastDate);
                    }
                    // The history scope stops once its resume point falls before the cutoff, so
                    // older history tasks are left as they are; the entity is removed when it has
                    // no scope left.
                    if (STR_WFHITASK.equals(scope) && uptLastDate!=null && lastDate.before(uptLastDate)){
                        tempEntityMap.remove(scope);
                        if( tempEntityMap.isEmpty()){
                            needUpdateMap.remove(entityNumber);
                        }
                    }else {
                        Map<String, String> scopeMap = tempEntityMap.get(scope);
                        // Only field dates later than the new point are lowered. Afterwards the
                        // greatest value, and so the next run's start, is at most formatDate.
                        scopeMap.entrySet().forEach(f -> {
                            // 更晚的时间进行更新，确保一定所有都扫描过了
                            if (f.getValue().compareTo(formatDate) > 0) {
                                scopeMap.put(f.getKey(), formatDate);
                            }
                        });
                        // scopeMap and tempEntityMap are the same objects already held in
                        // needUpdateMap, so these puts only restate entries that are already
                        // there.
                        tempEntityMap.put(scope, scopeMap);
                        needUpdateMap.put(entityNumber, tempEntityMap);
                    }
                }else {
                    // In the old format the entity value is the date string the next run parses.
                    needUpdateMap.put(entityNumber,format.format(lastDate));
                }
            }else {
                // A finished scope drops just that scope in the new form, and drops the whole
                // entity in the old form.
                if( isNewFormat && null != tempEntityMap){
                    tempEntityMap.remove(scope);
                    if( tempEntityMap.isEmpty()){
                        needUpdateMap.remove(entityNumber);
                    }
                }else {
                    needUpdateMap.remove(entityNumber);
                }
            }
        });

        // Entities not picked this run stay in the map unchanged and are handled by later runs.
        String confValue = SerializationUtils.toJsonString(needUpdateMap);
        updateNeedUpdateExtFieldEntitynumbers(confValue);
        return null;
    }

    /**
     * Copies each task's recomputed values to every comment of that task in t_wf_hicomment.
     * Comments are grouped by task id, and each task's parameter rows are cloned once per comment
     * with the comment id put in the id slot. Tasks without comments produce no rows.
     */
    private void executeUpdateHicomementSql(LinkedHashMap<String, String> taskField, List<Object> taskIds, List<Object[]> mainTableParams, List<Object[]> extendTableParams, Map<String, List<Object[]>> mulTableParams, int size)
    {
        Map<Long, List<Long>> map = new HashMap<>();
        List<Long> taskIdList = new ArrayList<>(taskIds.size());
        taskIds.forEach(x -> taskIdList.add((Long) x));
        List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByTaskIds(taskIdList);



        comments.forEach(comment -> {
            // Builds a task id to comment ids map; a task seen for the first time gets a new list.
            List<Long> idList = Optional.ofNullable(map.get(comment.getTaskId())).orElseGet(ArrayList::new);
            idList.add(comment.getId());
            map.put(comment.getTaskId(), idList);
        });
        List<Object[]> newParams = new ArrayList<>(mainTableParams.size());
        List<Object[]> newExtendTableParams = new ArrayList<>(extendTableParams.size());
        List<Object> ids = new ArrayList<>(taskIds.size());
        int len = taskIds.size();
        // Index i of taskIds matches index i of mainTableParams and extendTableParams. For
        // example, task T with comments C1 and C2 yields two main rows that differ only in their
        // last element, C1 or C2.
        for(int i = 0; i < len; i++)
        {
            if( WfUtils.isNotEmptyForCollection( map.get( taskIds.get( i))))
            {
                List<Long> tempList = map.get( taskIds.get( i));

                for( Long id : tempList)
                {
                    ids.add( id);

                    Object[] mainTableParam = mainTableParams.get( i).clone();
                    // The last element of a main row is the fid placeholder value.
                    mainTableParam[mainTableParam.length -1] = id;

                    newParams.add( mainTableParam);

                    Object[] extendTableParam = extendTableParams.get( i).clone();
                    // The first element of an extend row is the fid value.
                    extendTableParam[0] = id;

                    newExtendTableParams.add( extendTableParam);

                }
            }
        }

        Map<String, List<Object[]>> newMulTableParams = new HashMap<>(mulTableParams.size());

        mulTableParams.forEach((lang,paramList) ->{
            List<Object[]> tmpList = new ArrayList<>(paramList.size());
            for(int j = 0; j<paramList.size();j++)
            {
                Object[] params = paramList.get( j);
                // Locale rows end with [..., id, language], so the task id is the second element
                // from the end.
                Object tmpTaskId = params[params.length - 2];
                List<Long> hicommentIds = map.get( tmpTaskId);

                if( WfUtils.isNotEmptyForCollection( hicommentIds))
                {
                    hicommentIds.forEach( id -> {
                        // A fresh copy is made for each comment because the same source row is
                        // reused for every comment of the task.
                        List tmp = new ArrayList<>();
                        Collections.addAll( tmp, params);
                        tmp.set( tmp.size() - 2, id);
                        tmpList.add( tmp.toArray());
                    });
                }

            }
            newMulTableParams.put( lang, tmpList);
        });

        // The same SQL builder runs against the comment table, with comment ids as fid.
        executeUpdateSql("t_wf_hicomment", taskField, ids, newParams, newExtendTableParams, newMulTableParams, size);
    }

    /**
     * Builds one row per task for each table, in the column order that executeUpdateSql derives
     * from the same taskField map. Main rows are [non-A fields..., bizformat, id], extend rows are
     * [id, A. fields...], and each language's rows are [locale-field values..., id, language].
     */
    private void calcAndCollectParams(List<Entity> tasks, LinkedHashMap<String, String> taskField, List<Object[]> mainTableParams, List<Object[]> extendTableParams, Map<String, List<Object[]>> mulTableParams, List<Object> ids, String scope)
    {
        tasks.forEach( entity -> {
            List<Object> param = new ArrayList<>(taskField.size());
            List<Object> extendTableParam = new ArrayList<>(taskField.size());
            Map<String, List<Object>> tempLangParamArr = new HashMap<>(taskField.size());

            // 填充自定义任务标题和业务信息
            TaskExtendFieldHelper.setTaskBizField(entity,scope);
            // 获取更新后的dynamic对象
            DynamicObject dynamicObject = entity.getDynamicObject();
            // 赋值
            taskField.forEach( (key,field) ->{
                // The A. test comes first, so a split-table field goes to _A even if its key is
                // also a locale field.
                if( StringUtils.startsWith(field,STR_APOINT)) {
                    extendTableParam.add(dynamicObject.get(key));
                }else if(ArrayUtils.contains(MULFIELDARR,key)){
                    // A locale field adds its default text to the main row and one value to each
                    // language's list.
                    addLocaleStringField(param, tempLangParamArr, dynamicObject.getLocaleString(key));
                }else{
                    param.add(dynamicObject.get(key));
                }
            });
            ids.add(entity.getId());
            // Appended after the fields to match "fextendformat = ? where fid = ?".
            param.add(dynamicObject.getString("bizformat"));
            param.add(entity.getId());

            mainTableParams.add(param.toArray());

            List<Object[]> langParam ;
            for (Map.Entry<String, List<Object>> entry :tempLangParamArr.entrySet()) {
               List<Object> list = entry.getValue();
               // Appended after that language's field values to match "where fid = ? and flocaleid
               // = ?".
               list.add(entity.getId());
               list.add(entry.getKey());
                // Keeps one list of rows per language, across all tasks of the page.
                if (mulTableParams.get(entry.getKey()) == null) {
                    langParam =new ArrayList<>();
                }else {
                    langParam =mulTableParams.get(entry.getKey());
                }
                langParam.add(list.toArray());
                mulTableParams.put(entry.getKey(),langParam);
          }

            // The id goes at the front to match the insert column list "(fid, ...)".
            extendTableParam.add(0, entity.getId());
            extendTableParams.add(extendTableParam.toArray());
        });
    }
    /**
     * Updates the main table and the _l locale table, then rebuilds the _A rows by delete then
     * insert. An exception is logged and rethrown, so the command fails: its writes are rolled
     * back and its progress is not saved.
     */
    private void executeUpdateSql(String tableName, LinkedHashMap<String, String> taskField, List<Object> ids, List<Object[]> mainTableParams, List<Object[]> extendTableParams, Map<String, List<Object[]>> mulTableParams,int size){

        try {

            StringBuilder taskMainsql = new StringBuilder();
            // The SET clause lists every alias without the A. prefix, locale fields included. For
            // example, a→fa and b→A.fb give "update T set fa=?, fextendformat = ? where fid = ?".
            taskMainsql.append( "update ").append( tableName).append( " set ");
            // 更新主表
            taskField.entrySet().stream()
                    .filter(entry ->!StringUtils.startsWith(entry.getValue(),STR_APOINT))
                    .forEach(entry ->taskMainsql.append(entry.getValue()).append("=?, "));

            taskMainsql.append("fextendformat = ? where fid = ?");
            WfDBUtils.executeBatch(taskMainsql.toString(),mainTableParams,size);

            StringBuilder mulTableSql = new StringBuilder();
            // The locale table is updated only for the MULFIELDARR keys.
            mulTableSql.append("update ").append(tableName).append("_l set ");
            taskField.entrySet().stream()
                    .filter(entry ->ArrayUtils.contains(MULFIELDARR,entry.getKey()))
                    .forEach(entry -> mulTableSql.append(entry.getValue()).append("=?,"));
            // Removes the trailing comma left by the last field.
            mulTableSql.replace(mulTableSql.length() - 1,mulTableSql.length(), "");
            mulTableSql.append(" where fid = ? and flocaleid = ?");

            // 下面循环批量写入多语言字段
                 for (Map.Entry<String,List<Object[]>> entry: mulTableParams.entrySet()) {
                        // One batch runs per language.
                        WfDBUtils.executeBatch(mulTableSql.toString(),entry.getValue(),size);
                 }

            // 更新分表
            String taskClearSplitTableSql = "delete from " + tableName + "_A where fid in (?)";
            // Split rows are deleted and then inserted, so a task that had no _A row gets one.
            WfDBUtils.executeBatchDeleteByIn(taskClearSplitTableSql, ids, null, false);

            StringBuilder taskSplitTablesql = new StringBuilder();
            taskSplitTablesql.append("insert into ").append(tableName).append("_A").append(" (fid");

            List<Map.Entry<String, String>> splitFieldList = taskField.entrySet().stream().filter(entry ->StringUtils.startsWith(entry.getValue(),STR_APOINT)).collect(Collectors.toList());

            // Strips the A. prefix to get the column name; for example, A.fb gives "insert into
            // T_A (fid,fb) values (?,?)".
            splitFieldList.forEach(entry -> taskSplitTablesql.append(",").append(entry.getValue().replace(STR_APOINT,"")));
            taskSplitTablesql.append(") values (?");
            splitFieldList.forEach(entry -> taskSplitTablesql.append(",").append("?"));
            taskSplitTablesql.append(")");
            WfDBUtils.executeBatch(taskSplitTablesql.toString(),extendTableParams,size);
        }catch (Exception e){
            logger.info( "executeUpdateSql:" + WfUtils.getExceptionStacktrace(e));
            throw e;
        }
    }

    /**
     * Reads at most size tasks of the entity, ordered createdate descending and bounded by date;
     * any scope other than wf_task reads historic task instances.
     */
    private List<Entity> getTaskEntitys(String scope ,String entityNumber,  Date date,int size){
        List<Entity> entitys = new ArrayList<>();

        if( STR_WFTASK.equals(scope)){
            //查询时间为某个时间点之前的数据
            entitys.addAll(Context.getCommandContext().getTaskEntityManager().findTasksByEntityNumber( entityNumber, date,"createdate desc",size));
        }else {
            entitys.addAll(Context.getCommandContext().getHistoricTaskInstanceEntityManager().getHiTasksByEntitynumber(entityNumber, date,"createdate desc",size));
        }
        logger.info("RepairTaskBusinessFieldCmd_查询到的数量:" + entitys.size());
        return entitys;
    }
    /**
     * wf_task pairs are added while scanning, and history pairs only after the scan, so pending
     * wf_task work goes first. For example, with size 5 and three new-form entities that have both
     * scopes, the result is three wf_task pairs followed by two wf_hitaskinst pairs.
     */
    private List<String> getUpdateEntitys(Map<String, Object> updateMap, int size) {
        List<String> list = new ArrayList<>(5);
        List<String> tempHiTaskList = new ArrayList(size);
        for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
            String entityNumber = entry.getKey();
            Object entityObj = entry.getValue();
            if( entityObj instanceof Map){
                Map<String, Object> entityMap = (Map<String, Object>) entityObj;
                if (entityMap.containsKey(STR_WFTASK)) {
                    list.add(buildTempValue(entityNumber,STR_WFTASK));
                }
                if (entityMap.containsKey(STR_WFHITASK)) {
                    // The <= test lets the queue hold up to size+1 entries, but the loop below
                    // stops once the list reaches size.
                    if( tempHiTaskList.size()<=size){
                        tempHiTaskList.add(entityNumber);
                    }
                }
            }else{
                list.add(buildTempValue(entityNumber,STR_WFTASK));
            }
            // Returns as soon as the cap is reached; the remaining entities wait for later runs.
            if( list.size()>=size){
                return list;
            }
        }
        if( !tempHiTaskList.isEmpty()){
            int len = tempHiTaskList.size();
            for(int i= 0;i<len;i++){
                list.add(buildTempValue(tempHiTaskList.get(i), STR_WFHITASK));
                if( list.size()>=size){
                    return list;
                }
            }
        }
        return list;
    }

    private String buildTempValue(String key ,String value){
     return key+"#"+value;
    }

    /**
     * Returns the cached map for the scope, or else builds it from the scope entity's metadata.
     * Keys are field keys and values are column aliases. The SQL builders and the parameter
     * builder all iterate this same LinkedHashMap, which keeps columns and values in matching
     * order.
     */
    private LinkedHashMap<String,String> getBusinessField(String scope,Map<String, LinkedHashMap<String,String>> map){
        if( null != map.get(scope)){
            return map.get(scope);
        }
        LinkedHashMap<String,String> fieldMap = new LinkedHashMap<String,String>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(scope);
        Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
        Set<Map.Entry<String, IDataEntityProperty>> fields = dataEntityType.getAllFields().entrySet();
        fields.forEach( entry ->{
            // Extension fields are included only when the configuration allows extended task
            // fields.
            if (TaskExtendFieldUtil.isBusinessMappingField(entry.getValue()) ||
                    (allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(entry.getValue()))) {
                if(StringUtils.isNotBlank(entry.getValue().getTableGroup())){
                    // A table group prefixes the alias, e.g. group A with alias fx gives "A.fx",
                    // which executeUpdateSql sends to the _A table.
                    fieldMap.put(entry.getKey(), entry.getValue().getTableGroup() +'.'+ entry.getValue().getAlias());
                }else {
                    fieldMap.put(entry.getKey(), entry.getValue().getAlias());
                }
            }
        });
        map.put(scope,fieldMap);
        return fieldMap;
    }
    /**
     * Overwrites the value of the progress row in wf_confcenter; if that row does not exist,
     * nothing is stored.
     */
    private void updateNeedUpdateExtFieldEntitynumbers(String value) {
        QFilter filter = new QFilter("key", "=", "workflow.task.needUpdateExtFieldEntitynumbers");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value",
                new QFilter[] { filter });
        if (dynamicObject != null) {
            dynamicObject.set("value", value);
            SaveServiceHelper.update(new DynamicObject[]{ dynamicObject });
        }
    }

    /**
     * Blank text becomes a single space, both in the main row and in each language's list. For
     * example, with two supported languages and only one of them filled, the lists get that value
     * and " ".
     */
    private void addLocaleStringField(List<Object> tempParamArr, Map<String, List<Object>> tempLangParamArr, ILocaleString ls) {
        tempParamArr.add(StringUtils.isNotBlank(ls.toString()) ? ls.toString() : " ");
        //默认语言也放到多语言表中
        Lang[] supportLangs = WfMultiLangUtils.getSupportLangs();
        for( Lang lang:supportLangs){
            String key = lang.name();
            String value = ls.get(key);
            // Each language's list collects values across the locale fields of one task, in field
            // order.
            List<Object> paramList = Optional.ofNullable(tempLangParamArr.get(key)).orElseGet(ArrayList::new);
            if (StringUtils.isNotBlank(value) ) {
                paramList.add(value);
            } else {
                paramList.add(" ");
            }
            tempLangParamArr.put(key, paramList);
        }
    }
}
