/*
 * Resolves the templates that extend certain workflow node types. They are read from a cache keyed
 * by stencil type, and on a miss they are loaded and then cached. Every template lookup goes
 * through getExtendNodeTemplateBystencilType. getExtAttrDatas and getExtAttributesByNodeNumber
 * read the "attributes" array from each template's JSON props definition. getExtPluginsByType
 * keeps only the templates whose group is enabled on the element and collects their plugin entries
 * for one key. removeNodeTemplateExpend clears the cache for the same four stencil types that
 * isScalableNodesByStencilType accepts.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 节点模板扩展流程处理工具类
 */
public class NodeTemplateUtil {

	private static Log logger = LogFactory.getLog(NodeTemplateUtil.class);
	/**
	 * Key of the array of attribute definitions inside a template's props definition JSON.
	 */
	private static final String ATTRIBUTES = "attributes";
	/**
	 * Key of the object inside the props definition whose arrays hold plugin entries, one array
	 * per target key.
	 */
	private static final String PLUGINS = "plugins";

	private NodeTemplateUtil() {
		//私有构造方法
		logger.debug("This is a private constructor");
	}

	/**
	 * Returns the extension templates for a stencil type. A non-empty cached string is
	 * deserialized and returned at once. Otherwise the list is loaded through
	 * GetNodeTemplateExpendDatasCmd when a command context is given, or through the repository
	 * service when it is null, and then written back to the cache.
	 */
	public static List<NodeTemplate> getExtendNodeTemplateBystencilType(String stencilType, CommandContext commandContext) {
		String nodeTemplateExpendDatasString = WfCacheHelper.getNodeTemplateExpendData(stencilType);
		List<NodeTemplate> nodeTemplateExpendDatas=null;
		if (WfUtils.isNotEmpty(nodeTemplateExpendDatasString)) {
			return SerializationUtils.fromJsonStringToList(nodeTemplateExpendDatasString, NodeTemplate.class);
		}
		if(commandContext != null) {
			nodeTemplateExpendDatas = new GetNodeTemplateExpendDatasCmd(stencilType).execute(commandContext);
		}else {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			RepositoryService repositoryService = wfService.getRepositoryService();
			nodeTemplateExpendDatas=repositoryService.getNodeTemplateExpendDatas(stencilType);
		}
		// The loaded result is cached whatever it holds, so the next call for this stencil type
		// can take the cache path.
		WfCacheHelper.putNodeTemplateExpendData(stencilType, nodeTemplateExpendDatas);
		return nodeTemplateExpendDatas;
	}
	
	/**
	 * 删除可扩展节点类型的节点模板缓存数据
	 */
	public static void removeNodeTemplateExpend() {
		// These four names must match the ones accepted by isScalableNodesByStencilType, or a
		// changed template set for a type would still be served from the cache.
		WfCacheHelper.removeNodeTemplateExpendData("UserTask");
		WfCacheHelper.removeNodeTemplateExpendData("AuditTask");
		WfCacheHelper.removeNodeTemplateExpendData("YunzhijiaTask");
		WfCacheHelper.removeNodeTemplateExpendData("SSCApprove");
	}
	
	/**
	 * 判断当前节点的节点类型是否是需要扩展的节点
	 */
	public static boolean isScalableNodesByStencilType(String stencilType) {
		// The constant is the receiver of each equals call, so a null stencil type returns false
		// instead of throwing; the comparison is case-sensitive.
		return "UserTask".equals(stencilType) || "AuditTask".equals(stencilType) || 
				"YunzhijiaTask".equals(stencilType) || "SSCApprove".equals(stencilType);
	}
	
	/**
	 * 判断当前元素是否是可扩展元素
	 */
	public static boolean isScalableNodes(FlowElement flowElement) {
		// Extension support is decided by the element's class, not by its stencil type; a null
		// element gives false because instanceof is false for null.
		return flowElement instanceof ISupportExtension;
	}
	
	/**
	 * <pre>
	 * 获取所有的扩展属性
	 * 
	 * 入参：
	 *     stencilType：FlowElement的节点类型
	 *     commandContext：上下文
	 * </pre>
	 */
	public static NodeTemplateExtAttrEntity getExtAttrDatas(String stencilType, CommandContext commandContext) {
		
		NodeTemplateExtAttrEntity nodeTemplateExtAttrEntity = new NodeTemplateExtAttrEntity();
		List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, commandContext);
		Map<String,JSONArray> nodeTemplateExtDatasMap = new HashMap<>(nodeTemplateExpendDatas.size());
		HashMap<String, String> nodeTemplateNameMap = new HashMap<>();
		// Templates are keyed by number, so if two share a number, the later one in the list
		// overwrites both its attributes and its name.
		for(NodeTemplate nodeTemplate: nodeTemplateExpendDatas) {
			String number = nodeTemplate.getNumber();
			String name = nodeTemplate.getName();
			String propsDefinition = nodeTemplate.getPropsDefinition();
			JSONObject propsDefinitionJsonObject = JSON.parseObject(propsDefinition);
			// fastjson returns null for a null or blank definition, which maps to an empty array
			// here; a definition without an "attributes" key still stores null.
			JSONArray attributesArray =  (propsDefinitionJsonObject == null) ? new JSONArray() : propsDefinitionJsonObject.getJSONArray(ATTRIBUTES);
			nodeTemplateExtDatasMap.put(number, attributesArray);
			nodeTemplateNameMap.put(number,name);
		}
		nodeTemplateExtAttrEntity.setExtAttrMap(nodeTemplateExtDatasMap);
		nodeTemplateExtAttrEntity.setExtNameMap(nodeTemplateNameMap);
		return nodeTemplateExtAttrEntity;
	}
	
	/**
	 * Returns the attributes array of the first template whose number equals targetNumber, or a
	 * new empty array when the stencil type has no templates.
	 */
	public static JSONArray getExtAttributesByNodeNumber(String stencilType, CommandContext commandContext, String targetNumber) {
		List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, commandContext);
		if(nodeTemplateExpendDatas == null || nodeTemplateExpendDatas.isEmpty()){ 
			return new JSONArray(); 
		}
		// When no template matches, this default instance stays selected, so the result depends on
		// its props definition.
		NodeTemplate tagNodeTemplate = new NodeTemplate();
		for(NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
			if(targetNumber.equals(nodeTemplate.getNumber())){
				tagNodeTemplate = nodeTemplate;
				break;
			}
		}
		String propsDefinition = tagNodeTemplate.getPropsDefinition();
		// An empty definition becomes an empty object, and getJSONArray then returns null because
		// the key is absent.
		JSONObject propsDefinitionJsonObject = WfUtils.isEmpty(propsDefinition) ? new JSONObject() : JSONObject.parseObject(propsDefinition);
		return  propsDefinitionJsonObject.getJSONArray(ATTRIBUTES);
	}

	/**
	 * 用于获取元素上的扩展插件
	 * @param flowElement 元素
	 * @param targetKey 要获取的插件属性
	 */
	public static List<JSONObject> getExtPluginsByType(FlowElement flowElement, String stencilType, String targetKey) {
		List<JSONObject> result = new ArrayList<>();
		// Only elements implementing ISupportExtension carry extension groups; any other element
		// gets an empty list.
		if (!(flowElement instanceof ISupportExtension)) {
			logger.info("getExtPluginsByType is error,flowElement is null");
			return result;
		}
		// 找出启用的分组
		List<String> extGroupNumberList = getExtGroupNumberList(flowElement);
		// 从缓存/存储中找出对应节点的模板
		List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType,
				Context.getCommandContext());
		// 将没有启用的节点模板将不执行插件
		Iterator<NodeTemplate> nodeTemplateExpendIterator = nodeTemplateExpendDatas.iterator();
		while (nodeTemplateExpendIterator.hasNext()) {
			NodeTemplate nodeTemplateExpend = nodeTemplateExpendIterator.next();
			// Template numbers are matched against the group map keys, so a template survives only
			// if a group with its number exists on the element and is enabled.
			if (!extGroupNumberList.contains(nodeTemplateExpend.getNumber())) {
				nodeTemplateExpendIterator.remove();
			}
		}
		result = getExecutablePlugins(targetKey, nodeTemplateExpendDatas);
		return result;
	}

	/**
	 * Concatenates, in template order, the entries of plugins[targetKey] from each template; a
	 * missing plugins object or target array contributes nothing. Each entry is cast to
	 * JSONObject, so a non-object element throws ClassCastException.
	 */
	private static List<JSONObject> getExecutablePlugins(String targetKey, List<NodeTemplate> nodeTemplateExpendDatas) {
		List<JSONObject> result = new ArrayList<>();
		for(NodeTemplate nodeTemplate: nodeTemplateExpendDatas) {
			
			String propsDefinition = nodeTemplate.getPropsDefinition();
			JSONObject propsDefinitionJsonObject = JSONObject.parseObject(propsDefinition);
			JSONObject pluginsObject =  (propsDefinitionJsonObject.getJSONObject(PLUGINS) == null) ? new JSONObject() : propsDefinitionJsonObject.getJSONObject(PLUGINS);
			JSONArray listenersArray =  (pluginsObject.getJSONArray(targetKey) == null) ? new JSONArray() : pluginsObject.getJSONArray(targetKey);
			for(Object object:listenersArray) {
				JSONObject listenerJSONObject = (JSONObject) object;
				result.add(listenerJSONObject);
			}
		}
		return result;
	}

	/**
	 * 找出当前节点上启用了的分组编号
	 *
	 * @param flowElement 节点
	 * @return 启用了的分组编号
	 */
	private static List<String> getExtGroupNumberList(FlowElement flowElement) {

		List<String> expendGroupNumberList = new ArrayList<>();
		// A null group map is treated as empty, which yields an empty list and so no plugins.
		Map<String, ExtendAttributeGroup> extAttrGroupMap = ((UserTask) flowElement).getExtAttrGroup() == null ? new HashMap<>() : ((UserTask) flowElement).getExtAttrGroup();
		Set<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupEntry = extAttrGroupMap.entrySet();
		for(Map.Entry<String, ExtendAttributeGroup> extAttrGroup: extAttrGroupEntry) {
			ExtendAttributeGroup expendAttribute = extAttrGroup.getValue();
			// Null groups and disabled groups are skipped; the list holds map keys, which callers
			// compare with template numbers.
			if(expendAttribute != null && expendAttribute.isGroupEnable()) {
				expendGroupNumberList.add(extAttrGroup.getKey());
			}
		}
		return expendGroupNumberList;
	}

}
