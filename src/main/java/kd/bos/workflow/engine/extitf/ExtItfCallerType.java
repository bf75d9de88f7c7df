package kd.bos.workflow.engine.extitf;

/**
 * Who calls an external interface: an automatic task, a process's plug-ins, or an overdue task's
 * plug-in operation.
 */
public enum ExtItfCallerType {
	/**
	 * ExternalInterfaceUtil only logs the caller type; it does not decide which plug-in runs.
	 */
	AUTOTASK, PROCESSPLUGIN, EXPIREPLUGIN
}
