package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * How participants' names are shown.
 */
public class ParticipantHelper {

	private ParticipantHelper() {
	}

	/** The formatted name when the display setting is on and there is one, else the plain name. */
	public static String getUserName(String assignee, String nameFormatter) {
		// With the display setting off, the plain name is used even when a formatted one exists.
		return WfConfigurationUtil.isDisplaySetting() && WfUtils.isNotEmpty(nameFormatter) ? nameFormatter : assignee;
	}

	/** The formatted name the user's historic link to the task keeps; empty when there is none. */
	public static ILocaleString getUserNameFormatByHiIdent(CommandContext commandContext, Long userId, Long taskId) {
		if (WfUtils.isEmpty(userId)) {
			return new LocaleString();
		}
		List<HistoricIdentityLinkEntity> links = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("userId", "=", userId) });
		// When the user has several links to the task, the first one found is used.
		return links.isEmpty() ? new LocaleString() : links.get(0).getUserNameFormat();
	}
}
