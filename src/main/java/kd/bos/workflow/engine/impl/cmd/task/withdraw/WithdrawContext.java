package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What one withdraw is about: its scene (billUnsubmit, executionWithdraw), the user, the withdraw
 * type and the process being withdrawn; and the dispatcher that tells listeners of its stages.
 */
public class WithdrawContext {

	/**
	 * One dispatcher per context, so listeners added to it hear only this withdraw's events.
	 */
	private final Dispatcher dispatcher = new Dispatcher();
	private String scene;
	private Long userId;
	private String withdrawType;
	private ExecutionEntity procInst;

	/** A listener of a withdraw's stages: initData, validate and withdrawOver. */
	public interface WithdrawEventListener {
		/**
		 * What arg holds depends on the event and on whoever dispatches it.
		 */
		void notify(String event, WithdrawContext withdrawContext, Object arg);
	}

	/** Hands each stage's event to the listeners, in the order they were added. */
	public static class Dispatcher {
		private final List<WithdrawEventListener> listeners = new ArrayList<>();

		public void addListener(WithdrawEventListener listener) {
			listeners.add(listener);
		}

		public void dispatch(String event, WithdrawContext withdrawContext, Object arg) {
			// Listeners run in the caller's thread. An exception from one stops the later
			// listeners and reaches the caller. Adding a listener during dispatch throws
			// ConcurrentModificationException.
			for (WithdrawEventListener listener : listeners) {
				listener.notify(event, withdrawContext, arg);
			}
		}
	}

	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getWithdrawType() {
		return withdrawType;
	}

	public void setWithdrawType(String withdrawType) {
		this.withdrawType = withdrawType;
	}

	public ExecutionEntity getProcInst() {
		return procInst;
	}

	public void setProcInst(ExecutionEntity procInst) {
		this.procInst = procInst;
	}
}
