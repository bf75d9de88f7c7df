package kd.bos.workflow.engine.precomputor;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * One node's record of a precomputation of a process.
 */
public interface IPreComputorRecordItem {

	/**
	 * The error message of this node's precomputation, with a text for each locale.
	 */
	ILocaleString getErrMsg();
}
