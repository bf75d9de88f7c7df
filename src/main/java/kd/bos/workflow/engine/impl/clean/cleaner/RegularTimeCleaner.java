package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.Map;

import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * A cleaner run on the schedule. It resumes from the progress in the configuration's params and
 * returns the params to keep for its next run (null: keep the stored ones).
 */
public interface RegularTimeCleaner {

	/**
	 * The returned map replaces FPARAMS whole, so it must carry every key still needed.
	 */
	Map<String, Object> execute(CleanTaskConfigParam configParam);
}
