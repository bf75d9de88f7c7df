package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;

import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A cleaner run for processes, at the clean moment of its configuration (immediate: as a process
 * instance ends), on the data of their business keys and instance ids.
 */
public interface ProcessCleaner {

	/**
	 * Runs in its configuration's own transaction, so an exception rolls back only that
	 * configuration's work.
	 */
	void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys,
			List<Long> procInstIds);
}
