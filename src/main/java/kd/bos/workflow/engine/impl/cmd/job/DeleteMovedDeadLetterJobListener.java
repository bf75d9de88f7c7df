/*
 * All the work happens in closed; the other callbacks are empty, so nothing is deleted while
 * closing, after the session flush or on close failure.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

/**
 * Deletes dead-letter jobs, with their _L rows, once the command that moved them (to failed jobs)
 * has committed.
 */
public class DeleteMovedDeadLetterJobListener implements CommandContextCloseListener {
	private final Object[] deadLetterJobIds;

	public DeleteMovedDeadLetterJobListener(Object[] deadLetterJobIds) {
		this.deadLetterJobIds = deadLetterJobIds;
	}

	@Override
	public void closed(CommandContext commandContext) {
		// A new transaction is opened because the command's own transaction has ended by the time
		// closed runs. Both deletes share it, so if either one throws, both are rolled back and
		// the exception is rethrown.
		TXHandle tx = TX.requiresNew("DeleteMovedDeadLetterJobListener");
		try {
			// The _L rows are deleted first, then the main rows, each by the same ids in batched
			// IN deletes.
			WfDBUtils.executeBatchDeleteByIn("DELETE FROM T_WF_DEADLETTERJOB_L WHERE FID in ( ? )", Arrays.asList(deadLetterJobIds), null, true);
			WfDBUtils.executeBatchDeleteByIn("DELETE FROM T_WF_DEADLETTERJOB WHERE FID in ( ? )", Arrays.asList(deadLetterJobIds), null, true);
		} catch (RuntimeException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}

	@Override
	public void closing(CommandContext commandContext) {
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
	}
}
