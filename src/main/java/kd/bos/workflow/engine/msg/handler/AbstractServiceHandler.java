package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description： the service processor 
 */
public class AbstractServiceHandler extends AbstractMessageServiceHandler {

	private static final Log logger = LogFactory.getLog(AbstractServiceHandler.class);
	private static final String MSGDOMAIN = "msgDomain";
	protected static final String TYPE = "";
	 
	public String getServiceType() {
		return TYPE;
	}
	
	/**
	 * to acquire serviceType 
	 * @param info
	 * @return
	 */ 
	private String getServiceType(Object info) {

		String serviceType = getServiceType();
		if(WfUtils.isEmpty(serviceType)) {
			if(info instanceof MessageInfo) {
				serviceType = ((MessageInfo)info).getNotifyType();
			}else if(info instanceof ToDoInfo) {
				ToDoInfo todoInfo = (ToDoInfo)info;
				@SuppressWarnings("unchecked")
				Map<String , Object> params = todoInfo.getParams();
				if(params!=null && params.containsKey("serviceType")) {
					serviceType = (String) params.get("serviceType");
				}
			}
		}
		logger.info(String.format("AbstractServiceHandler_serviceType[%s]", serviceType));
		return serviceType;
	}

	/**
	 * update todo data
	 */
	public void updateTodoContent(ToDoInfo todoInfo) {
		MessageServiceUtil.updateToDoMsgContent(config, todoInfo);
	}

	/**
	 * create todo data
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo todoInfo) {
		
		//1、inspect channelinfo
		this.inspectChannelInfo(todoInfo);
		try {
			logger.info("create wexinqy task todo "+todoInfo);
			wrappMessageUrlDomain(todoInfo, null);
			Object processType = WfUtils.isNotEmptyForMap(todoInfo.getParams()) ? todoInfo.getParams().get("processType")
					: "";
			if (!ModelType.NoCodeFlow.name().equals(processType)) {
				this.updateTodoContent(todoInfo);
			}
			clearMessageUserCollection(todoInfo, null);
		} catch (Exception e) {
			logger.error(String.format("AbstractServiceHandler_createtodo has error: %s",WfUtils.getExceptionStacktrace(e)));
		}
		
	}

	/**
	 * clear records-user  for systemDisabled
	 * @param todoInfo
	 * @param messageInfo
	 */
	private void clearMessageUserCollection(ToDoInfo todoInfo, MessageInfo messageInfo) {
		
		List<Long> userIds = todoInfo!= null? todoInfo.getUserIds() : messageInfo.getUserIds();
		if(userIds == null ||  userIds.isEmpty()) {
			return ;
		}
		List<Long> backupUserIds = new ArrayList<>(userIds);	// backup  user
		List<Long> afterClearUserIds = new ArrayList<>();	// enable user
		
		try {
			QFilter f1 = new QFilter("enable","=",'1');
			QFilter f2 = new QFilter("id","in", userIds);
			List<DynamicObject> userDatas = QueryServiceHelper.query("bos_user", "id", new QFilter[] { f1, f2 });
			if(userDatas!=null && !userDatas.isEmpty()) {
				for(DynamicObject userData :userDatas) {
					Long uId = userData.getLong("id");
					afterClearUserIds.add(uId);
					// remove(Object) with a Long drops one occurrence, so backupUserIds ends up
					// holding only the ids that are not enabled.
					backupUserIds.remove(uId);
				}
				if(afterClearUserIds.size() != userIds.size()) {
					logger.info(String.format("part users[%s]  is not enable",CollectionUtils.subtract(userIds, afterClearUserIds) ));
				}
			}else {
				logger.info(String.format("all user of msg is not enable [%s]",userIds));
			}
		} catch (Exception e) {
			logger.error(String.format("query user is error[%s]",WfUtils.getExceptionStacktrace(e)));
			return;	// keep the users as they are: none is known to be disabled
		}
			
		if(todoInfo !=null) {	// completely replace  user
			todoInfo.setUserIds(afterClearUserIds);
		}else {
			messageInfo.setUserIds(afterClearUserIds);
			if(!backupUserIds.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> userFilter = (Map<String, Object>) messageInfo.getParams().get("userFilter");
				if(userFilter.containsKey("systemDisabled")) {
					@SuppressWarnings("unchecked")
					List<Long> systemDisableUserIds = (List<Long>)userFilter.get("systemDisabled");
					systemDisableUserIds.addAll(backupUserIds);
				}else {
					userFilter.put("systemDisabled", backupUserIds);
				}
			}
		}
		return;
	}

	/**
	 * deal todo data
	 */
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		
	}

	/**
	 * delete todo data
	 */
	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		
	}

	/**
	 * check todo data
	 * 
	 */
	@Override
	public void checkTodo(MessageContext ctx, ToDoInfo info) {
		
	}

	/**
	 * send the msg
	 */
	public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
		
		this.inspectChannelInfo(messageInfo);
		try {
			logger.info("send channel message "+messageInfo.toString());
			wrappMessageUrlDomain(null, messageInfo);
			// The source is compared without regard to case, unlike the processType check in
			// createToDo.
			if(!ModelType.NoCodeFlow.name().equalsIgnoreCase(messageInfo.getSource())) {
				MessageServiceUtil.updateToDoMsgContent(config, messageInfo);
			}
			clearMessageUserCollection(null, messageInfo);
		} catch (Exception e) {
			logger.error(String.format("AbstractServiceHandler_sendMessage has error: %s",WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * inspect the isEnable is true of the channel-cfg, report error and stop process-instance if not 
	 * 
	 * @param info
	 */
	private void inspectChannelInfo(Object info) {
		
		String serviceType = getServiceType(info);
		// With no resolvable service type the channel check is skipped.
		if(WfUtils.isEmpty(serviceType)) {
			return;
		}
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(serviceType);
		// mcenter may have no cached channel; any other type without one is treated as disabled
		// and stops the caller with a KDException, which is thrown before the try block.
		if(!"mcenter".equals(serviceType) && msgChannelInfo == null) {
			logger.info(String.format("%s is disable state.", serviceType));
			throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType),new Object[]{String.format("[%s] channel is disable state.", serviceType)});
		}
		// specified logic of inspect channel 
		if(!inspectChannelInfo(msgChannelInfo)) {
			throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType),new Object[]{String.format("[%s] channel configuration error.", serviceType)});
		}
		return;
	}

	/**
	 * channel is within the configulation of item , then  check it ,default is TURE;  
	 * can override to check specified  configuration  of  every function like office , hr etc if needed
	 * @param msgChannelInfo
	 * @return
	 */
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		return true;
	}
	
	/**
	 * deal with the msg-data
	 */
	@Override
	public void dealMessage(MessageContext ctx, MessageInfo info) {
		
	}

	/**
	 * to start the process by message
	 */
	@Override
	public void startProcessInstance(MessageContext ctx, Long proceInstanceId) {
		
	}

	/**
	 * to delete the process by message
	 */
	@Override
	public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
		
	}

	/**
	 * to complete the process by message
	 */
	@Override
	public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
		
	}

	/**
	 * judge the msg-data should be dealt by isEnable 
	 */
	@Override
	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
		return super.canDealMessage(message, param);
	}

	/**
	 * judge can sycn by isEnable
	 */
	@Override
	public boolean canSynch() {
		return super.canSynch();
	}

	/**
	 * judge can check by isEnable
	 */
	@Override
	public boolean canCheck() {
		return super.canCheck();
	}

	
	/**
	 * to get replaced url 
	 * @param todoInfo
	 * @param messageInfo
	 */
	@SuppressWarnings("unchecked")
	protected void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
		logger.info("AbstractServiceHandler_wrappMessageUrlDomain enter");
		String originalUrl = todoInfo != null? todoInfo.getUrl() : messageInfo.getMobContentUrl();
		if(WfUtils.isEmpty(originalUrl)) {
			return ;
		}
		
		String notifyType = todoInfo != null ? todoInfo.getNotifyType() : messageInfo.getNotifyType();
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
		logger.info(String.format("AbstractServiceHandler_wrappMessageUrlDomain notifyType[%s], msgChannelInfo[%s] ",notifyType,msgChannelInfo));
		// Without a channel or a config for the notify type, the URL is left unchanged.
		if(msgChannelInfo == null) {
			return ;
		}else {
			String config = msgChannelInfo.getConfig();
			logger.info(String.format("AbstractServiceHandler_wrappMessageUrlDomain config[%s] ",config));
			if(WfUtils.isEmpty(config)) {
				return ;
			}
			try {
				JSONObject jsonConfig = JSONObject.parseObject(config);
				// A bad config is only logged and the original URL is kept.
				replaceUrl(originalUrl, jsonConfig.getString(MSGDOMAIN)
						, todoInfo, messageInfo);
				
			} catch (Exception e) {
				logger.error(String.format("AbstractServiceHandler_wrappMessageUrlDomain has error: %s",WfUtils.getExceptionStacktrace(e)));
			}
			return ;
		}
	}
	
	/**
	 * to replace url
	 * @param originalUrl
	 * @param configDomain
	 * @param todoInfo
	 * @param messageInfo
	 */
	private static void replaceUrl(String originalUrl,String configDomain,ToDoInfo todoInfo, MessageInfo messageInfo) {
		if(WfUtils.isEmpty(originalUrl)) {
			return ;
		}
		String url = "";
		String replacedDomain = "";
		if(WfUtils.isJSONFormat(configDomain)) {	// multi-domain
			logger.info((String.format("AbstractServiceHandler_replaceUrl is multiple domain")));
			JSONObject obj = JSONObject.parseObject(configDomain);	
			if(obj == null || (WfUtils.isEmptyForMap(obj))) {
				return ;
			}
			logger.info((String.format("AbstractServiceHandler_replaceUrl obj[%s] ",obj.toString())));
			for(Map.Entry<String, Object> entry : obj.entrySet()) {
				if(originalUrl.contains(entry.getKey())) {
					replacedDomain = String.valueOf(entry.getValue());// take one value only  even if recognized repeatedly
					// String.replace replaces every occurrence of the key, not just the host part.
					url = originalUrl.replace(entry.getKey(),replacedDomain);
					logger.info(String.format("AbstractServiceHandler_getReplacedUrl originalDomain[%s], replacedDomain[%s], url[%s]",entry.getKey(),replacedDomain,url));
					break;
				}
			}
		}else {
			logger.info((String.format("AbstractServiceHandler_replaceUrl danyuming configDomain[%s]",configDomain)));
			if(WfUtils.isNotEmpty(configDomain) ) {
				// Only a plain string domain is compared with this server's own domain context
				// URL; both get a trailing slash so the path joins cleanly.
				String domain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
				if(originalUrl.contains(domain )) {
					replacedDomain = RevProxyUtil.addSlash(configDomain);
					url = originalUrl.replace(domain,replacedDomain);
					logger.info(String.format("AbstractServiceHandler_getReplacedUrl originalDomain[%s], replacedDomain[%s], url[%s]",domain,replacedDomain,url));
				}else {
					// deliberately omit the branch of not recognized , url with fullPath
				}
			}
		}
		// The params map must exist when a replacement happens; the domain used is stored under
		// msgDomain.
		if(WfUtils.isNotEmpty(url)) {
			if(todoInfo !=null) {
				todoInfo.setUrl(url);
				todoInfo.getParams().put(MSGDOMAIN, replacedDomain); 
			}else {
				messageInfo.setMobContentUrl(url);
				messageInfo.getParams().put(MSGDOMAIN, replacedDomain);
			}
		}else {
			// url mismatch with configDomain
		}
		
	}
	
	/**
	 * to get openId by message user
	 */
	public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
		
		//remove the  users who were not get openId
		List<Long> backupUserIds = new ArrayList<>(messageInfo.getUserIds()); // back the original userIds
		List<MessageUser> messageUsers = getMessageUserImapping(messageInfo); //Jump or override function getMessageUserImapping 
		for (MessageUser messageUser : messageUsers) {
			// remove(Object) is used because the ids are Long, so each call removes one matching
			// id, not an index.
			backupUserIds.remove(messageUser.getUserId());
		}
		// Returns early when every userId got an openId, so params are left untouched.
		if (backupUserIds.isEmpty())
			return messageUsers;
        // only userIds user takes effect
		messageInfo.getUserIds().removeAll(backupUserIds);
		logger.info(String.format("message user[%s] no openIds, and traceId[%s]", backupUserIds,
				RequestContext.get().getTraceId()));
		Map<String, Object> params = messageInfo.getParams();
		@SuppressWarnings("unchecked")
		Map<String, Object> userFilter = (Map<String, Object>) params.get("userFilter");
		if (userFilter.containsKey("noOpenId")) {
			@SuppressWarnings("unchecked")
			List<Long> noOpenUserIds = (List<Long>) userFilter.get("noOpenId");
			// Appends to any existing noOpenId list so earlier entries are kept.
			noOpenUserIds.addAll(backupUserIds);
		} else {
			userFilter.put("noOpenId", backupUserIds);
		}
		return messageUsers;
	}
	
	/**
	 * to get openId by userId
	 * @param message
	 * @return
	 */
	protected List<MessageUser> getMessageUserImapping(MessageInfo message) {
		
		List<Long> userIds = message.getUserIds();
		// userIds must not be null here.
		List<MessageUser> messageUsers = new ArrayList<>(userIds.size());
		String serviceType = getServiceType(message);
		if(WfUtils.isEmpty(serviceType)) {
			return messageUsers;
		}
		// sms、email、yunzhijia /yunzhijiaeco/yunzhijiaup
		if("sms".equals(serviceType)|| "email".equals(serviceType)||
		   "yunzhijia".equals(serviceType) ||
		   "yunzhijiaeco".equals(serviceType) ||
		   "yunzhijiaup".equals(serviceType) ) {
			boolean isEmailOrSms = "sms".equals(serviceType) || "email".equals(serviceType) ;
			// An empty userIds list means recipients are given directly in params, which only sms
			// and email read; other types return an empty list.
			if(userIds.isEmpty()) {	// empty represents  number-type, such as  phone ,email , which can be route from params
				if(isEmailOrSms) {
					Map<String, Object> param = message.getParams();
					Object openIds = "sms".equals(serviceType)? param.get("phone"):param.get("email");
					if(openIds !=null) {
						// The phone or email param must be a List of strings, otherwise the cast
						// fails.
						List<String> oIds = (List<String>)openIds;
						for(String oId:oIds) {
							if(WfUtils.isEmpty(oId)) {
								continue;
							}
							// Recipients given as raw phone numbers or emails have no user, so
							// they use userId 0.
							messageUsers.add(new MessageUser(0L, oId, null, null));;
						}
					}
				}
				
			}else {
				// query user by users
				try {
					QFilter[] filters = new QFilter[] { new QFilter("id", "in", userIds) };
					List<DynamicObject> userDatas = QueryServiceHelper.query("bos_user", "id,phone,email,useropenid,eid", filters);
					if(userDatas != null && !userDatas.isEmpty()) {
						for (DynamicObject user : userDatas) {

							//build the MessageUser
							if (isEmailOrSms) {
								// phone、email
								String openId = "sms".equals(serviceType) ? user.getString("phone") : user.getString("email");
								// Users with no phone or email for the chosen channel are left
								// out; getMessageUser then files them under noOpenId.
								if (WfUtils.isEmpty(openId)) {// propose to use the intersection class method
									continue;
								}
							messageUsers.add(new MessageUser(user.getLong("id"), openId, null, null));
							} else {
								// extended type
								String openId = user.getString("useropenid");
								String eId = user.getString("eid");
								// The extended channels need both an eid and a useropenid; a user
								// missing either one is dropped.
								if (WfUtils.isEmpty(eId) || WfUtils.isEmpty(openId)) {// propose to use the intersection
																						// class method
									continue;
								}
								messageUsers.add(new MessageUser(user.getLong("id"), openId, null, eId));
								}
						}
					}
				} catch (Exception e) {
					// A failed query is logged and rethrown, so the send stops instead of every
					// user ending up without an openId.
					logger.error(String.format("%s", WfUtils.getExceptionStacktrace(e)));
					throw e;
				}
			}
		}else { 
			// weixinqy、welink、kingdee_sky、dingding get openId according above enum,if else execute dingding getOpenIds
			int imappingTypeID = 0;
			// The service type is resolved a second time here; the switch would fail on a null,
			// but the empty check above rules that out.
			switch(getServiceType(message)) {
				case "weixinqy": imappingTypeID = 3; break;
				case "welink": imappingTypeID = 4; break;
				case "kingdee_sky": imappingTypeID = 3; break;
				case "dingding": imappingTypeID = 2; break;
				default: imappingTypeID = 0; break;
			}
			
			// imappingTypeID 2:dingding, 3:weixinqy/kingdee_sky, 4:welink
			messageUsers = DingdingCommonUtil.getOpenIds(userIds,imappingTypeID);

			Map<String, Object> params = message.getParams();
			@SuppressWarnings("unchecked")
			boolean useCipher = false;
			if (params.containsKey("useCipher")) { // from Class MessageInfo
				// The value must be a Boolean; a null value here fails on unboxing.
				useCipher = (Boolean) params.get("useCipher");
			}
			Iterator<MessageUser> iterator = messageUsers.iterator();
			while (iterator.hasNext()) {
				MessageUser messageUser = iterator.next();
				String oId = useCipher ? messageUser.getEncryOpenId() : messageUser.getOpenId();
				if (WfUtils.isEmpty(oId)) {
					iterator.remove();
				}
			}
			// useCipher is removed after filtering, so a second call on the same message keeps
			// users by their plain openId.
			params.remove("useCipher");
		}
		return messageUsers;
	}
	
	/**
	 * convert messageInfo according the deliverRules of channelInfo
	 * @param message
	 * @return
	 */
	public List<MessageInfo> rebuildMessageInfos(MessageInfo message) {
		
		return YunzhijiaToDoUtil.rebuildMessage(message);
	}

	/**
	 * send msg to third-party system
	 * @param messages
	 * @param messageUsers
	 * @param canBatch
	 */
	public void sendServiceMessage(List<MessageInfo> messages, List<MessageUser> messageUsers
			, boolean canBatch) {
		
		List<String> exceptions = new ArrayList<>(messages.size());
		for(MessageInfo messageInfo : messages) {
			List<Long> userIds = messageInfo.getUserIds();
			boolean isUseUserId = !(userIds == null || userIds.isEmpty());
			List<MessageUser> mus = new ArrayList<>();
			if(isUseUserId) {
				for(MessageUser item:messageUsers) {
					if(!userIds.contains(item.getUserId())) {
						continue;
					}
					// The openId is picked per user by its own cipher flag, so encrypted and plain
					// users can be mixed in one message.
					String openId = item.isCipher()? item.getEncryOpenId() : item.getOpenId();
					if(WfUtils.isNotEmpty(openId)) {
						mus.add(item);
					}
				}
				// A message whose userIds match no user with an openId is skipped entirely,
				// without calling beforePostMessage or postMessage.
				if(mus.isEmpty()) {
					continue;
				}
			}else {
				// With no userIds, every given user is sent, including ones without an openId,
				// because the openId filter only applies on the userId path.
				mus.addAll(messageUsers);
			}
			beforePostMessage(messageInfo);
			
			// With canBatch, one post carries all users; otherwise one post per user, and each
			// failing user adds its own entry to exceptions.
			if(canBatch) {	// send all users of the message in one post
				postServiceMessage(messageInfo, mus,isUseUserId,exceptions);
			}else {
				// send one  by one
				for(MessageUser messageUser:mus) {
					List<MessageUser> currentMus = new ArrayList<>();
					currentMus.add(messageUser);
					postServiceMessage(messageInfo, currentMus,isUseUserId,exceptions);
				}
			}
		}
		if(!exceptions.isEmpty()) {	// throw collected errors to the caller
			StringBuilder exception =new StringBuilder();
			for(String ex:exceptions) {
				exception.append(ex).append(" | ");
			}
			// Drops the trailing " | " separator, which is 3 characters, e.g. "a | b | " becomes
			// "a | b".
			String ex = exception.substring(0, exception.length()-3);
			// All collected failures are thrown together after every message has been tried, so
			// one failing post never stops the others; the error code comes from the first
			// message's service type.
			throw new WFMessageServiceException(null,WFErrorCode.sendMsgErrorCode(getServiceType(messages.get(0))),String.format("[%s]",ex) );
		}
	}

	/**
	 * execute send msg to third-party system
	 * @param messageInfo
	 * @param messageUsers
	 * @param isUseUserId
	 * @param exceptions
	 */
	@SuppressWarnings("unchecked")
	private void postServiceMessage(MessageInfo messageInfo, List<MessageUser> messageUsers
			, boolean isUseUserId,List<String> exceptions) {

		// This list must already be in params; each successful post appends to it, openIds when
		// the message has no userIds, otherwise userIds, so it can hold a mix of both across
		// messages.
		List<Object> successSendUser = (List<Object>) messageInfo.getParams().get("successSendUser");
		
		try {

			// send and re write the record-user
			Map<String, Object> result = postMessage(messageInfo,messageUsers);
			// A null result counts as a failure, but a map without a "result" entry fails here
			// with an exception, which the catch below records as an error message instead.
			if(result!=null && (boolean)result.get("result")) {
				if(!isUseUserId) {
					List<String> receivers = new ArrayList<>();
					messageUsers.stream().forEach(item -> {receivers.add(item.getOpenId());});
					successSendUser.addAll(receivers);
				}else {
					List<Long> sUIds = new ArrayList<>();
					messageUsers.stream().forEach(item -> {sUIds.add(item.getUserId());});
					successSendUser.addAll(sUIds);
				}
				logger.info(String.format("[%s] send msg success msgId[%s], traceId[%s]", 
						getServiceType(messageInfo),messageInfo.getId(),RequestContext.get().getTraceId()));
			}else {
				exceptions.add(result != null ? (String)result.get("description"):"result is null");
				logger.info(String.format("[%s] send msg fail msgId[%s], traceId[%s]", 
						getServiceType(messageInfo),messageInfo.getId(),RequestContext.get().getTraceId()));
				
			}
		}catch (Exception e) {
			exceptions.add(e.getMessage());
			logger.info(String.format("postServiceMessage task error [%s]",WfUtils.getExceptionStacktrace(e)));
		}
	}
	
	/**
	 * org、adapter- ESBsend - process if needed before send message to third-party system  
	 * @param message
	 */
	public void beforePostMessage(MessageInfo message) {
		
	}

		/**
	 * send msg to third-party system
	 * @param messageInfo
	 * @param mus
	 * @return
	 */
	public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> mus) {
		
		return null;
	}

}
