/*
 * Defines the fixed set of workflow model error codes, each pairing a five-digit code string with
 * a multilingual message held in a MultiLangEnumBridge (default Chinese text, resource key,
 * project). Callers read the code with getCode and the localized text with getDesc, which is
 * resolved from the bridge on every call rather than cached. Codes run in order from 39301 to
 * 39317, one per constant.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * Two constants, ENABLEPROCESS_FAIL_WITHERROR and DISABLEPROCESS_FAIL_WITHERROR, carry a %s
 * placeholder, so their getDesc text must be formatted with a backend message before display; the
 * rest are complete sentences.
 */
public enum ModelErrorCodeEnum {
	// 参数错误
	PARAMS_CHECK_ERROR("39301", new MultiLangEnumBridge("参数错误，请检查。", "ModelErrorCodeEnum_1", "bos-wf-engine")),
	
	// 根据实体编码获取启用的流程失败
	GETPROCESSINFOBYENTITYNUMBER_FAIL("39302", new MultiLangEnumBridge("根据实体编码获取启用的流程失败。", "ModelErrorCodeEnum_2", "bos-wf-engine")),
	
	// 根据流程id获取流程定义信息失败
	GETPROCDEFINFOBYID_FAIL("39303", new MultiLangEnumBridge("根据流程id获取流程定义信息失败。", "ModelErrorCodeEnum_3", "bos-wf-engine")),
	
	// 流程启用失败
	ENABLEPROCESS_FAIL("39304", new MultiLangEnumBridge("流程启用失败。", "ModelErrorCodeEnum_4", "bos-wf-engine")),
	
	// 流程禁用失败
	DISABLEPROCESS_FAIL("39305", new MultiLangEnumBridge("流程禁用失败。", "ModelErrorCodeEnum_5", "bos-wf-engine")),
	
	// 根据方案id获取流程方案失败
	GETPROCDEFINFOBYSCHEMEID_FAIL("39306", new MultiLangEnumBridge("根据方案id获取流程方案失败。", "ModelErrorCodeEnum_6", "bos-wf-engine")),
	
	// 根据方案编码获取流程方案失败
	GETPROCDEFBYSCHEMENUMBER_FAIL("39307", new MultiLangEnumBridge("根据方案编码获取流程方案失败。", "ModelErrorCodeEnum_7", "bos-wf-engine")), 
	
	// 根据流程定义id获取节点信息失败
	GETPROCELEMENTSBYPROCDEFID_FAIL("39308", new MultiLangEnumBridge("根据流程定义id获取节点信息失败。", "ModelErrorCodeEnum_8", "bos-wf-engine")), 
	
	// 根据方案id获取节点信息失败
	GETPROCELEMENTSBYSCHEMEID_FAIL("39309", new MultiLangEnumBridge("根据方案id获取节点信息失败。", "ModelErrorCodeEnum_9", "bos-wf-engine")),
	
	// 根据方案编码获取节点信息失败
	GETPROCELEMENTSBYSCHEMENUMBER_FAIL("39310", new MultiLangEnumBridge("根据方案编码获取节点信息失败。", "ModelErrorCodeEnum_10", "bos-wf-engine")),

	// 根据编码和版本号查询流程定义信息失败
	GETPROCDEFINFOBYNUMBERANDVERSON_FAIL("39311", new MultiLangEnumBridge("根据编码和版本号取流程定义失败。", "ModelErrorCodeEnum_11", "bos-wf-engine")),
	
	// 根据流程定义id获取方案列表失败
	GETDYNCONFSCHEMESBYPROCDEFID_FAIL("39312", new MultiLangEnumBridge("根据流程定义id获取方案列表失败。", "ModelErrorCodeEnum_12", "bos-wf-engine")),
	
	// 根据流程实例id获取变量信息失败
	GETVARIABLESBYPROCINSTID_FAIL("39313", new MultiLangEnumBridge("根据流程实例id获取变量信息失败。", "ModelErrorCodeEnum_13", "bos-wf-engine")),
	
	// 流程启用失败提示后台错误消息
	ENABLEPROCESS_FAIL_WITHERROR("39314", new MultiLangEnumBridge("%s，流程启用失败。", "ModelErrorCodeEnum_14", "bos-wf-engine")),
	
	// 流程禁用失败，提示后台错误消息
	DISABLEPROCESS_FAIL_WITHERROR("39315", new MultiLangEnumBridge("%s，流程禁用失败。", "ModelErrorCodeEnum_15", "bos-wf-engine")), 

	// 获取流程分类树数据失败
	GETPROCESSCATEGORYDATAERROR("39316", new MultiLangEnumBridge("获取流程分类树数据失败。", "ModelErrorCodeEnum_16", "bos-wf-engine")), 

	// 根据流程类别id获取全部的流程多语言词条id列表失败
	GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR("39317", new MultiLangEnumBridge("根据流程类别ID获取全部的工作流多语言词条ID失败。", "ModelErrorCodeEnum_17", "bos-wf-engine")); 

    /**
     * Neither field is final, so the setters below can replace them after construction.
     */
    private String code;
    private MultiLangEnumBridge multiLangEnumBridge;

    ModelErrorCodeEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so changing the code here changes it for every
     * user of that constant in the same runtime.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Calls loadKDString on each request, so the returned text follows whatever language the
     * bridge resolves at call time.
     */
    public String getDesc() {
        return this.multiLangEnumBridge.loadKDString();
    }

    /**
     * Swaps the whole bridge, so later getDesc calls load text from the new resource key, not just
     * new default text.
     */
    public void setDesc(MultiLangEnumBridge desc) {
        this.multiLangEnumBridge = desc;
    }
}
