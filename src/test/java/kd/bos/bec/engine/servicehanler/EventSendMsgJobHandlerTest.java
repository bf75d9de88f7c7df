/*
 * Tests the send-message handler. A queued job whose JSON config holds receivers, title and
 * content templates and a URL plug-in is run for bills B-1 and B-2, and the messages captured by
 * MessageCenterServiceHelper are checked. Setup creates users 11 and 13 as enabled and 12 as
 * disabled, with 13 as B-1's creator. BillUrl records its calls in static state, which plugin()
 * resets together with the URL map before each test.
 */
package kd.bos.bec.engine.servicehanler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.QueuedJobs;
import kd.bos.workflow.testing.TestRows;

class EventSendMsgJobHandlerTest {
	/**
	 * These are the ids returned by inserting B-1 and B-2. They serve as the event's business keys
	 * and as keys of the plug-in's URL map.
	 */
	private long b1;
	private long b2;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
		MessageCenterServiceHelper.getSentMessages().clear();
		TestRows.insert("bos_user", "id", 11L, "enable", "1");
		// User 12 has enable "0", so it drops out of every receiver list even though the config
		// names it.
		TestRows.insert("bos_user", "id", 12L, "enable", "0");
		TestRows.insert("bos_user", "id", 13L, "enable", "1");
		b1 = TestRows.insert("tst_evtbill", "billno", "B-1", "creator", 13L);
		b2 = TestRows.insert("tst_evtbill", "billno", "B-2");
	}

	/** An event plug-in of the application wf: buildBillUrl answers with urls (null: not implemented), buildUrl with one URL. */
	public static class BillUrl {
		/**
		 * The config names the plug-in only by class name, so the test shares data with the
		 * handler's instance through static fields.
		 */
		static Map<String, String> urls;
		static final List<String> CALLS = new ArrayList<>();

		public Object buildBillUrl(KDBizEvent event) {
			CALLS.add("buildBillUrl");
			return urls;
		}

		public Object buildUrl(KDBizEvent event) {
			CALLS.add("buildUrl");
			return "http://x/one";
		}
	}

	private static void plugin(Map<String, String> urls) {
		BillUrl.urls = urls;
		BillUrl.CALLS.clear();
	}

	private String config(boolean batch) {
		JSONObject cfg = new JSONObject();
		cfg.put("batch", batch);
		cfg.put("notifytype", "mcenter");
		// The receivers are users 11 and 12 named directly, plus whichever user each bill holds in
		// its creator field.
		cfg.put("receivervalue", "[{\"type\":\"user\",\"value\":[11,12]},{\"type\":\"billfield\",\"value\":\"creator\"}]");
		cfg.put("content", "{\"title\":\"Bill ${billno}\",\"content\":\"${billno} was audited\"}");
		// urlvalue names BillUrl by its class name.
		cfg.put("urlvalue", "{\"class\":\"" + BillUrl.class.getName() + "\"}");
		return cfg.toJSONString();
	}

	private static List<Long> users(MessageInfo message) {
		// The receiver ids are copied and sorted so comparisons ignore their order.
		List<Long> users = new ArrayList<>(message.getUserIds());
		Collections.sort(users);
		return users;
	}

	@Test
	void inBatchModeEachBillGetsTheTemplatesMessageForItsEnabledReceiversWithItsLink() {
		Map<String, String> urls = new HashMap<>();
		// Keys are bill ids as strings, matching how the handler looks up each bill's link.
		urls.put(String.valueOf(b1), "http://x/b1");
		urls.put(String.valueOf(b2), "http://x/b2");
		plugin(urls);
		QueuedJobs.queue(EventSendMsgJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill", config(true), b1, b2));
		QueuedJobs.runNext();

		List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
		// In batch mode each bill gets its own message. B-1 goes to 11 and to its creator 13. B-2
		// goes to 11 only, since it has no creator and 12 is disabled.
		assertEquals(2, sent.size());
		assertEquals(Arrays.asList("Bill B-1", "B-1 was audited", "http://x/b1", "tst_evtbill", "mcenter", "message"),
				Arrays.asList(sent.get(0).getMessageTitle().get("zh_CN"), sent.get(0).getMessageContent().get("zh_CN"),
						sent.get(0).getContentUrl(), sent.get(0).getEntityNumber(), sent.get(0).getNotifyType(), sent.get(0).getType()));
		assertEquals(Arrays.asList(11L, 13L), users(sent.get(0)));
		assertEquals(Arrays.asList("Bill B-2", "http://x/b2"),
				Arrays.asList(sent.get(1).getMessageTitle().get("zh_CN"), sent.get(1).getContentUrl()));
		assertEquals(Collections.singletonList(11L), users(sent.get(1)));
		// Because buildBillUrl answered with a map, buildUrl is never called.
		assertEquals(Collections.singletonList("buildBillUrl"), BillUrl.CALLS);
		String log = QueryServiceHelper.queryOne("evt_loges", "content", null).getString("content");
		// The log lists each bill id followed by a comma.
		assertTrue(log.contains(b1 + "," + b2 + ","), log);
	}

	@Test
	void withoutBatchOnlyTheFirstBillIsSentWithTheLinkOfThePluginsOldMethod() {
		// A null map makes buildBillUrl count as not implemented, so the handler falls back to
		// buildUrl, as the two recorded calls show.
		plugin(null);
		QueuedJobs.queue(EventSendMsgJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill", config(false), b1, b2));
		QueuedJobs.runNext();

		List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
		// Without batch, only the first business key is sent.
		assertEquals(1, sent.size());
		assertEquals(Arrays.asList("Bill B-1", "http://x/one"), Arrays.asList(sent.get(0).getMessageTitle().get("zh_CN"), sent.get(0).getContentUrl()));
		assertEquals(Arrays.asList("buildBillUrl", "buildUrl"), BillUrl.CALLS);
	}
}
