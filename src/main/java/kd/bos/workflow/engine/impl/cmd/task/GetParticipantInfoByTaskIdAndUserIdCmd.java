/*
 * Finds how a user took part in a task, using historic identity-link records, and returns the
 * result as a small map. execute first reads the task's own links, newest first, and takes the
 * first one that belongs to the user. If none matches, it queries the user's links under the
 * parent task recorded on those links. The map holds the link type, the task id the link belongs
 * to and whether the link carries a delegate id. The map is empty if the user id is empty or no
 * matching link is found.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;

public class GetParticipantInfoByTaskIdAndUserIdCmd implements Command<Map<String, Object>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long taskId;

	protected Long userId;

	public static final String MAPKEYFORIDENTITYLINKTYPE = "mapKeyForIdentityLinkType";

	public static final String MAPKEYFORISCURRENT = "mapKeyForIsCurrent";

	public static final String ISDELEGTE = "isDelegte";

	/**
	 * Key for the task id of the matched link. It differs from taskId when the match came from the
	 * parent-task fallback.
	 */
	public static final String REALTASKID = "realTaskId";

	private Log logger = LogFactory.getLog(this.getClass());

	public GetParticipantInfoByTaskIdAndUserIdCmd(Long taskId, Long userId) {
		this.taskId = taskId;
		this.userId = userId;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {

		logger.info("kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd.execute params userid :"
					+ this.userId + "; taskid :" + this.taskId);

		Map<String, Object> returnInfo = new HashMap<>();

		// An empty user id returns an empty map before any query runs.
		if (WfUtils.isEmpty(userId)) {
			return returnInfo;
		}

		HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
		QFilter qTaskId = new QFilter("taskId", "=", taskId);
		// 先按当前taskId找历史身份关系
		List<HistoricIdentityLinkEntity> infos = manager.findByQueryFilters(
				new QFilter[] { qTaskId }, "userId, taskId, parenttaskid, endTime, type, delegateid", "createDate desc");
		// If the task has no links, there is also no parent task id to fall back to.
		if (null == infos || infos.isEmpty()) {
			return returnInfo;
		}

		HistoricIdentityLinkEntity info = null;
		Long parentTaskId = null;
		// 历史数据中是否找到匹配userId的人，找到就取方式
		for (HistoricIdentityLinkEntity hiEntity : infos) {
			if (null == hiEntity) {
				continue;
			}
			// parentTaskId comes from the first non-null record, which is the newest; later
			// records never overwrite it.
			if (WfUtils.isEmpty(parentTaskId)) {
				parentTaskId = hiEntity.getParenttaskid();
			}
			// Because records are sorted newest first, the user's latest link wins when several
			// match.
			if (userId.equals(hiEntity.getUserId())) {
				info = hiEntity;
				break;
			}
		}

		// 按parenttaskid拿历史数据
		if (null == info && WfUtils.isNotEmpty(parentTaskId)) {
			// Fallback example: the user's link is on sibling task 2 under parent 1 while task 3
			// was asked for. Whichever row the unordered query returns first is used.
			QFilter qParentTaskId = new QFilter("parentTaskId", "=", parentTaskId);
			QFilter qUserId = new QFilter("userId", "=", userId);
			infos = manager.findByQueryFilters(new QFilter[] { qParentTaskId, qUserId });
			// 没有历史身份信息
			if (null == infos || infos.isEmpty()) {
				return returnInfo;
			}
			info = infos.get(0);
		}

		if (null == info) {
			return returnInfo;
		}

		returnInfo.put(GetParticipantInfoByTaskIdAndUserIdCmd.MAPKEYFORIDENTITYLINKTYPE, info.getType());
		returnInfo.put(GetParticipantInfoByTaskIdAndUserIdCmd.REALTASKID, info.getTaskId());
		// Any non-empty delegate id marks the participation as delegated.
		returnInfo.put(GetParticipantInfoByTaskIdAndUserIdCmd.ISDELEGTE,
				WfUtils.isNotEmpty(info.getDelegateId()) ? Boolean.TRUE : Boolean.FALSE);

		logger.info("kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd.execute result: " + returnInfo);

		return returnInfo;
	}

}
