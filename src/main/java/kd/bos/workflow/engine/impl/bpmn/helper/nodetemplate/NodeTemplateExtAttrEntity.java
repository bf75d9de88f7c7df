package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

/**
 * The extension attributes of a stencil type's node templates, and their names, by template number.
 */
public class NodeTemplateExtAttrEntity {
	/**
	 * Both maps are keyed by template number; the setters keep the maps they are given, so later
	 * changes to those maps show here.
	 */
	private Map<String, JSONArray> extAttrMap;
	private Map<String, String> extNameMap;

	public Map<String, JSONArray> getExtAttrMap() {
		return extAttrMap;
	}

	public void setExtAttrMap(Map<String, JSONArray> extAttrMap) {
		this.extAttrMap = extAttrMap;
	}

	public Map<String, String> getExtNameMap() {
		return extNameMap;
	}

	public void setExtNameMap(Map<String, String> extNameMap) {
		this.extNameMap = extNameMap;
	}
}
