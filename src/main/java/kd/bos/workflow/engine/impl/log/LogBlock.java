/*
 * Keeps one ordered queue that mixes text lines (StringBuilder) and child items, plus a nesting
 * level; lines and children share the queue, so their order is the order in which they were
 * written.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.LinkedList;

/**
 * The default block of a trace log.
 */
public class LogBlock implements ILogItem {
	private final LinkedList<Object> queue = new LinkedList<>();
	private int level;

	@Override
	public LinkedList<Object> getQueue() {
		return queue;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public void addQueueLast(ILogItem item) {
		queue.addLast(item);
	}

	@Override
	public void addQueueFirst(Object item) {
		queue.addFirst(item);
	}

	@Override
	public void addDataNewLine(String data) {
		if (data != null) {
			queue.addLast(new StringBuilder(data));
		}
	}

	@Override
	public void addData(String data) {
		if (data == null) {
			return;
		}
		// Example: addData("a") then addData("b") gives one line "ab"; after addQueueLast(child),
		// addData("c") starts a new line "c".
		if (!queue.isEmpty() && queue.getLast() instanceof StringBuilder) {
			((StringBuilder) queue.getLast()).append(data);
		} else {
			queue.addLast(new StringBuilder(data));
		}
	}
}
