package kd.bos.workflow.engine.delegate.event;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * Hands each event to the listeners registered for its type, or for every type, in the order they
 * were added. Nothing is dispatched while it is disabled.
 */
public class ActivitiEventDispatcher {
	private static final Log logger = LogFactory.getLog(ActivitiEventDispatcher.class);
	/**
	 * Each entry is {listener, types}. The copy-on-write list lets a listener be added during a
	 * dispatch without disturbing that loop.
	 */
	private final List<Object[]> registrations = new CopyOnWriteArrayList<>();
	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Registers the listener for the given types, or for every type when none is given. */
	public void addEventListener(ActivitiEventListener listener, ActivitiEventType... types) {
		// An empty types list means every type; a listener added twice receives each event twice.
		registrations.add(new Object[] { listener, Arrays.asList(types) });
	}

	public void dispatchEvent(ActivitiEvent event) {
		if (!enabled) {
			return;
		}
		for (Object[] registration : registrations) {
			ActivitiEventListener listener = (ActivitiEventListener) registration[0];
			List<?> types = (List<?>) registration[1];
			if (!types.isEmpty() && !types.contains(event.getType())) {
				continue;
			}
			try {
				// Only a RuntimeException is caught. A listener that fails on exceptions stops the
				// remaining listeners; any other is logged and the next one still runs.
				listener.onEvent(event);
			} catch (RuntimeException e) {
				if (listener.isFailOnException()) {
					throw e;
				}
				logger.error(String.format("listener %s failed on %s: %s", listener.getClass().getName(), event.getType(),
						WfUtils.getExceptionStacktrace(e)));
			}
		}
	}
}
