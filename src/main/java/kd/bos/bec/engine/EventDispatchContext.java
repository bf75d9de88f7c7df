package kd.bos.bec.engine;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.model.KDBizEvent;

/**
 * What a subscription service job is handed, stored as JSON in the job's handler configuration:
 * the event, the subscription's settings, the language the event was raised in and the request
 * context the job runs in.
 */
public class EventDispatchContext {
	private String subscriptionConfig;
	private String srcLang;
	private Map<String, Object> requestContext;
	/**
	 * Declared as the base class; the class name written by getEvent decides which subclass is
	 * read back.
	 */
	private KDBizEvent event;

	/** Written with its kind (eventType), so that it is read back as an event of its class. */
	@JSONField(serialzeFeatures = SerializerFeature.WriteClassName)
	public KDBizEvent getEvent() {
		return event;
	}

	public void setEvent(KDBizEvent event) {
		this.event = event;
	}

	public String getSubscriptionConfig() {
		return subscriptionConfig;
	}

	public void setSubscriptionConfig(String subscriptionConfig) {
		this.subscriptionConfig = subscriptionConfig;
	}

	public String getSrcLang() {
		return srcLang;
	}

	public void setSrcLang(String srcLang) {
		this.srcLang = srcLang;
	}

	/**
	 * Stored under the key _requestContext_, which changeContext of the job handler reads through
	 * this getter. Renaming the key leaves the context of jobs already stored unread.
	 */
	@JSONField(name = "_requestContext_")
	public Map<String, Object> get_requestContext_() {
		return requestContext;
	}

	@JSONField(name = "_requestContext_")
	public void set_requestContext_(Map<String, Object> requestContext) {
		this.requestContext = requestContext;
	}
}
