/*
 * Handles timer starts for no-code processes. While the shared start logic runs, it keeps a
 * storage key set in ThreadTruck. It finds the bills to start by calling a service whose cloud,
 * service and method names come from the start element's extData attributes. The element's
 * parameter list becomes a name-to-value map, which is passed as the service's single argument.
 * Each map in a List result becomes one bill holding an entity number, business key and initiator.
 * The key is removed when the command context closes, or at once if the start throws.
 */
package kd.bos.workflow.engine.timing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class NoCodeProcessStarter extends AbstractProcessStarter {

	private static final String  KEY_NUMBER ="number";
	private static final String  KEY_VALUE ="value";
	private static final String  KEY_ENTITYNUMBER ="entityNumber";
	private static final String  KEY_BUSINESSKEY ="businessKey";
	private static final String  KEY_INITIATOR ="initiator";
	private static final String  KEY_SEPARATESTORAGE ="separateStorageKey";
	
	@Override
	public void startProcess(CommandContext commandContext, TimingStartProcessParam param) {
		try {
			// The key is set before the superclass runs, so the bill lookup and every instance
			// creation happen with it in place.
			ThreadTruck.put(KEY_SEPARATESTORAGE, "nocode");
			super.startProcess(commandContext, param);
			// On success, the key is not removed here; it stays set until the command context
			// closes.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("timer-start-nocode-process") {
				@Override
				public void closed(CommandContext commandContext) {
					ThreadTruck.remove(KEY_SEPARATESTORAGE);
				}
			});
		}catch (Exception e) {
			// The close listener is registered only after the superclass returns, so on failure no
			// listener exists and the key has to be removed here before rethrowing.
			ThreadTruck.remove(KEY_SEPARATESTORAGE);
			log.error(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}

	@Override
	protected List<StartProcessBillInfo> getStartProcessBillInfos(ProcessDefinitionEntity processDefinition,FlowElement startElement) {
		List<StartProcessBillInfo> billInfos = null;
		String appId    = this.getAutoServiceConfig(startElement, "appId");
		String cloudId    = this.getAutoServiceConfig(startElement, "cloudId");
		String methodName = this.getAutoServiceConfig(startElement, "methodName");
		String serviceName     = this.getAutoServiceConfig(startElement, "serviceName");

		// The params attribute is a JSON array of objects with number and value; a missing
		// attribute gives no parameters.
		String paramStr = (String) startElement.getAttributeValue("extData.noCode_params");
		JSONArray inParams = JSON.parseArray(paramStr);
		Map<String, Object> param = new HashMap<String, Object>();
		// If two parameters share a number, the later one overwrites the earlier in the map.
		for (Object parameter : inParams == null ? new JSONArray() : inParams) {
			JSONObject inParam = (JSONObject)parameter;
			String number = inParam.getString(KEY_NUMBER);
			Object value = inParam.get(KEY_VALUE);
			param.put(number, value);
		}
		
		log.info(String.format("invoke-biz-service cloudId: %s, appId: %s, sreviceName: %s, methodName: %s, parameter: %s", cloudId, appId, serviceName, methodName, param));
		// The parameter map is wrapped as the only element of the argument array.
		Object result = DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", cloudId, serviceName, methodName, new Object[] { param });
		// Any result that is not a List leaves billInfos null, which the superclass treats as
		// nothing to start.
		if(result instanceof List) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) result;
			billInfos = new ArrayList<StartProcessBillInfo>(list.size());
			for (Map<String, Object> map : list) {
				StartProcessBillInfo billInfo = new StartProcessBillInfo();
				// String.valueOf turns a missing or null entry into the text "null" instead of a
				// null field.
				billInfo.setEntityNumber(String.valueOf(map.get(KEY_ENTITYNUMBER)));
				billInfo.setBusinessKey(String.valueOf(map.get(KEY_BUSINESSKEY)));
				billInfo.setInitiator(String.valueOf(map.get(KEY_INITIATOR)));
				billInfos.add(billInfo);
			}
		}
		return billInfos;
	}

	private String getAutoServiceConfig(FlowElement element, String key) {
		return (String) element.getAttributeValue(String.format("extData.noCode_autoService.%s", key));
	}

}
