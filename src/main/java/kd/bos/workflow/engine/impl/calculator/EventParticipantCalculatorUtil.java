package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * The receivers of an event's message. The receiver setting is a JSON array of receivers:
 * {"type":"user","value":[user ids]} for given users, and {"type":"billfield","value":"field"}
 * for the user a field of each bill names (an entity event's bills only).
 */
public class EventParticipantCalculatorUtil {

	private EventParticipantCalculatorUtil() {
	}

	/** The receivers' user ids by business key. */
	public static Map<String, List<Long>> participantCalculator(String receiverCfg, KDBizEvent event, List<String> businesskeys,
			String entityNumber, EventDispatchContext edContext) {
		Map<String, List<Long>> participants = new HashMap<>();
		// An empty or missing setting gives every business key an empty list.
		List<JSONObject> receivers = WfUtils.isEmpty(receiverCfg) ? new ArrayList<>() : JSON.parseArray(receiverCfg, JSONObject.class);
		for (String businesskey : businesskeys) {
			List<Long> users = new ArrayList<>();
			DynamicObject bill = null;
			for (JSONObject receiver : receivers) {
				if ("user".equals(receiver.getString("type"))) {
					users.addAll(receiver.getJSONArray("value").toJavaList(Long.class));
				} else if ("billfield".equals(receiver.getString("type")) && WfUtils.isNotEmpty(entityNumber)) {
					// The bill is loaded at most once per business key, and only when a billfield
					// receiver needs it.
					bill = bill == null ? BusinessDataServiceHelper.loadSingle(businesskey, entityNumber) : bill;
					Object user = bill.get(receiver.getString("value"));
					if (user instanceof DynamicObject) {
						// A reference field gives its id.
						user = ((DynamicObject) user).getPkValue();
					}
					// A zero id, an empty field or a value that is not a number adds no user; ids
					// are not de-duplicated across receivers.
					if (user instanceof Number && ((Number) user).longValue() != 0L) {
						users.add(((Number) user).longValue());
					}
				}
			}
			participants.put(businesskey, users);
		}
		return participants;
	}
}
