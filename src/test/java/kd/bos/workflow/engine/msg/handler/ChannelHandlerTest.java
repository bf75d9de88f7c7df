/*
 * Drives the message centre service with messages and to-dos of several notify types, each routed
 * to a channel put into the message service cache whose handler class is the nested test handler.
 * Before each test, six bos_user rows and two bos_imapping rows are saved with different phone,
 * email, open id and enable values. The handler records every accepted post in the shared posts
 * list, which the tests compare with the expected recipients. The tests also read what the centre
 * writes back into the message or to-do: rewritten URLs and content, the userFilter map of dropped
 * users, and successSendUser.
 */
package kd.bos.workflow.engine.msg.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.testing.EngineTestSupport;

/** To-dos and messages reach a channel's handler through the message centre. */
class ChannelHandlerTest {
	/**
	 * The prefix that the centre replaces with the channel's msgDomain, as the first test shows
	 * for both the mobile URL and the content.
	 */
	private static final String SERVER = "http://localhost:8080/";
	/**
	 * Static because the handler is named to the channel only by its class name, so the test sees
	 * its posts through shared state; it is cleared before each test.
	 */
	static final List<String> posts = new ArrayList<>();

	/** The test channel's handler: posts succeed, except to addresses "bad..." (refused) and "down..." (throws). */
	public static class TestChannelHandler extends AbstractServiceHandler {
		@Override
		public Map<String, Object> postMessage(MessageInfo message, List<MessageUser> users) {
			// Only the first user is read, so each call stands for one recipient; the first test's
			// posts show one entry per user.
			MessageUser user = users.get(0);
			// With a cipher user, the encrypted open id is the address: dingding with useCipher
			// posts to c1, the encryopenid of user 1's mapping.
			String to = user.isCipher() ? user.getEncryOpenId() : user.getOpenId();
			if (to.startsWith("down")) {
				throw new IllegalStateException(to + " is down");
			}
			Map<String, Object> result = new HashMap<>();
			// A false result with a description is a refusal; "bad5 refused" is how that
			// description reaches the exception text in the second test.
			result.put("result", !to.startsWith("bad"));
			result.put("description", to + " refused");
			if (!to.startsWith("bad")) {
				posts.add(message.getUserIds() + "->" + to + (user.getEid() == null ? "" : "@" + user.getEid()));
			}
			return result;
		}
	}

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		posts.clear();
		// Each user covers one case: user 3 has no phone or open id (noOpenId), user 4 has enable
		// "0" (systemDisabled), and users 5 and 6 have phones that make the handler refuse or
		// throw; only user 1 has an eid.
		user(1, "1", "p1", "a@example.com", "o1", "E1");
		user(2, "1", "p2", null, "o2", null);
		user(3, "1", null, null, null, null);
		user(4, "0", "p4", null, null, null);
		user(5, "1", "bad5", null, null, null);
		user(6, "1", "down6", null, null, null);
		// The mappings give user 1 both an open id and an encrypted one, but give user 2 only an
		// open id, so dingding with cipher drops user 2 as noOpenId.
		mapping(1, "d1", "c1");
		mapping(2, "d2", null);
	}

	@Test
	void messagesAndToDosGoThroughTheChannelHandler() {
		channel("sms", "{\"msgDomain\":\"https://m.example.com\"}").setDeliverRules("{\"maxReceivers\":1}");
		MessageInfo sms = message("sms", 1L, 2L, 3L, 4L);
		sms.setMobContentUrl(SERVER + "mobile.html?id=9");
		sms.setMessageContent(new LocaleString("zh_CN", "see " + SERVER + "bill"));
		center().sendMessage(sms);
		assertEquals("https://m.example.com/mobile.html?id=9", sms.getMobContentUrl());
		assertEquals("see https://m.example.com/bill", sms.getMessageContent().getLocaleValue());
		// Of users 1 to 4, user 3 has no phone and user 4 is disabled, so only 1 and 2 are posted
		// and listed in successSendUser.
		assertEquals("{noOpenId=[3], systemDisabled=[4]}", userFilter(sms));
		assertEquals("[[1]->p1, [2]->p2]", posts.toString());
		assertEquals("[1, 2]", sms.getParams().get("successSendUser").toString());

		channel("email", null);
		MessageInfo email = message("email");
		email.getParams().put("email", Arrays.asList("x@example.com", ""));
		center().sendMessage(email);
		channel("dingding", null);
		MessageInfo dingding = message("dingding", 1L, 2L);
		dingding.getParams().put("useCipher", true);
		center().sendMessage(dingding);
		channel("yunzhijia", null);
		center().sendMessage(message("yunzhijia", 1L, 2L));
		// Each of the email, dingding and yunzhijia sends adds exactly one post after the two sms
		// posts.
		assertEquals("[[1]->p1, [2]->p2, []->x@example.com, [1]->c1, [1]->o1@E1]", posts.toString());
		assertEquals("[x@example.com]", email.getParams().get("successSendUser").toString());
		assertEquals("{noOpenId=[2]}", userFilter(dingding));

		ToDoInfo todo = new ToDoInfo();
		todo.setNotifyType("sms");
		todo.setUserIds(new ArrayList<>(Arrays.asList(1L, 4L)));
		todo.setUrl(SERVER + "todo?id=1");
		// For a to-do, the centre removes disabled user 4 from the to-do's own user list, rewrites
		// its URL, and puts the msgDomain with a trailing slash into params.
		center().createToDo(todo);
		assertEquals("https://m.example.com/todo?id=1", todo.getUrl());
		assertEquals("https://m.example.com/", todo.getParams().get("msgDomain"));
		assertEquals("[1]", todo.getUserIds().toString());
	}

	@Test
	void disabledChannelsAndFailedPostsAreRefused() {
		// No welink channel was put in the cache, so this send fails.
		assertThrows(KDException.class, () -> center().sendMessage(message("welink", 1L)));
		MsgChannelInfo weixinqy = channel("weixinqy", null);
		center().sendMessage(message("weixinqy", 1L));
		// The channel object kept by the test is the one the next send sees, so disabling it here
		// makes that send fail.
		weixinqy.setEnable(false);
		KDException disabled = assertThrows(KDException.class, () -> center().sendMessage(message("weixinqy", 1L)));
		assertEquals("[weixinqy] channel is disable state.", disabled.getMessage());
		ToDoInfo todo = new ToDoInfo();
		todo.setNotifyType("weixinqy");
		// createToDo refuses a disabled channel in the same way.
		assertThrows(KDException.class, () -> center().createToDo(todo));

		channel("sms", null);
		MessageInfo sms = message("sms", 1L, 5L, 6L);
		// Refusals and throws do not stop the send: user 1 is still posted, and both failures
		// appear together in the exception message, in user order.
		WFMessageServiceException failed = assertThrows(WFMessageServiceException.class, () -> center().sendMessage(sms));
		assertEquals("[bad5 refused | down6 is down]", failed.getMessage());
		assertEquals("[1]", sms.getParams().get("successSendUser").toString());
	}

	@SuppressWarnings("unchecked")
	private static String userFilter(MessageInfo message) {
		// Copies the map into a TreeMap so that its keys print in sorted order for the string
		// comparison.
		return new TreeMap<>((Map<String, Object>) message.getParams().get("userFilter")).toString();
	}

	private static MessageCenterServiceImpl center() {
		return (MessageCenterServiceImpl) ServiceFactory.getService("MessageCenterService");
	}

	/**
	 * Returns the registered channel so that a test can set its deliver rules or its enable flag
	 * afterwards.
	 */
	private static MsgChannelInfo channel(String type, String config) {
		MsgChannelInfo channel = new MsgChannelInfo(type, TestChannelHandler.class.getName());
		channel.setConfig(config);
		MsgServiceCache.putMsgChannel(channel);
		return channel;
	}

	private static MessageInfo message(String type, Long... userIds) {
		MessageInfo message = new MessageInfo();
		message.setNotifyType(type);
		// A mutable list, because the centre may remove filtered users from it, as the to-do's
		// list shrinking to [1] shows.
		message.setUserIds(new ArrayList<>(Arrays.asList(userIds)));
		return message;
	}

	private static void user(long id, String enable, String phone, String email, String openId, String eid) {
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", id);
		user.set("enable", enable);
		user.set("phone", phone);
		user.set("email", email);
		user.set("useropenid", openId);
		user.set("eid", eid);
		SaveServiceHelper.save(new DynamicObject[] { user });
	}

	private static void mapping(long userId, String openId, String encryOpenId) {
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bos_imapping");
		mapping.set("userid", userId);
		mapping.set("typeid", 2);
		mapping.set("openid", openId);
		mapping.set("encryopenid", encryOpenId);
		SaveServiceHelper.save(new DynamicObject[] { mapping });
	}
}
