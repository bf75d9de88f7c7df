package kd.bos.workflow.engine.impl.log;

import java.util.LinkedList;

/**
 * One item of a trace log: a block holding lines (StringBuilder) and child blocks in order, at a
 * nesting level. Implementations need a public no-argument constructor.
 */
public interface ILogItem {

	/**
	 * The block's contents in order: StringBuilder lines mixed with child ILogItem blocks.
	 */
	LinkedList<Object> getQueue();

	int getLevel();

	void setLevel(int level);

	void addQueueLast(ILogItem item);

	/**
	 * Takes any Object, not only blocks, so a line can be put before everything already queued.
	 */
	void addQueueFirst(Object item);

	/** Starts a new line with the data; null adds nothing. */
	void addDataNewLine(String data);

	/** Appends the data to the last line, or starts one; null adds nothing. */
	void addData(String data);
}
