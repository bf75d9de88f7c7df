package kd.bos.workflow.engine.impl.handler;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Deletes the rows of an entity whose time is older than the retention: the config-centre value
 * workflow.schedule.&lt;key&gt;.retentionDays, 30 days when not set.
 */
public abstract class AbstractDeleteDatasByTimeHandler {
	protected Log log = LogFactory.getLog(getClass());

	public abstract String getKey();

	protected abstract String getEntityNumber();

	/** The date property compared with the retention. */
	protected abstract String getTimeField();

	/** What else a row must meet to be deleted; null for nothing. */
	protected QFilter getFilter() {
		return null;
	}

	public void execute(CommandContext commandContext) {
		Object days = WfConfigurationUtil.getConfigCenterVal(String.format("workflow.schedule.%s.retentionDays", getKey()));
		// Spaces around the value are ignored; a value that is not a number throws
		// NumberFormatException.
		int retentionDays = days == null ? 30 : Integer.parseInt(days.toString().trim());
		// 24L keeps the product in long: 30 days is 2,592,000,000 ms, over the int maximum of
		// 2,147,483,647. Rows older than now minus that are deleted.
		Date before = new Date(WfUtils.now().getTime() - retentionDays * 24L * 3600 * 1000);
		int count = DeleteServiceHelper.delete(getEntityNumber(),
				new QFilter[] { new QFilter(getTimeField(), "<", before), getFilter() });
		log.info(String.format("key[%s]，删除%s之前的数据[%s]条", getKey(), before, count));
	}
}
