/*
 * Ties the workflow process engine to the framework's service lifecycle: start initializes
 * ProcessEngines when configuration allows it, and stop destroys them. A status field moves
 * through STOPPED, STARTING, STARTED, STOPPING or ERRORED. isStarted is true only after a start
 * that reached STARTED.
 */
package kd.bos.workflow.service.impl;

import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class WorkflowEngineService implements Service {
	/**
	 * Key of a thread-local marker that engine initialization reads to learn what triggered it.
	 */
	public static final String STARTSOURCE = "workflowStartSource";
	/** LifeCycle：自身生命周期引起的启动 **/
	public static final String SOURCE_LIFECYCLE = "LifeCycle";
	private static Log logger = LogFactory.getLog(WorkflowEngineService.class);
	private WorkflowEngineStatus status = WorkflowEngineStatus.STOPPED;
	private static final String ENGINENAME = "WorkflowEngineService";

	@Override
	public String getName() {
		return ENGINENAME;
	}

	@Override
	public void start() {
		try {
			// canRun是否启动工作流
			boolean canRun = WfConfigurationUtil.canRunWorkflow();
			// When canRun is false, the status is left unchanged (STOPPED on a fresh instance), so
			// isStarted stays false.
			if (canRun) {
				logger.info(getName() + " is prepared for start!");
				status = WorkflowEngineStatus.STARTING;
				//保留参数方便在流程引擎初始化过程中知道这是由生命周期引起的引擎初始化
				ThreadTruck.put(STARTSOURCE, SOURCE_LIFECYCLE);
				// init runs with the marker set, and the finally block clears it even when init
				// throws or canRun is false.
				ProcessEngines.init();
				status = WorkflowEngineStatus.STARTED;
				logger.info(getName() + " is ready for serve!");
			} else {
				logger.info(getName() + " is set to false!");
			}

		} catch (Exception e) {
			// Any failure leaves the status ERRORED and is rethrown as a KDException carrying the
			// original message.
			status = WorkflowEngineStatus.ERRORED;
			logger.error(getName() + " is failed when starting with exception msg[" + e.getMessage() + "]!");
			throw new KDException(e, WFErrorCode.engineStartErrored(),
					new Object[] { e.getMessage() });
		}finally {
			//释放启动来源参数
			ThreadTruck.remove(STARTSOURCE);
		}
	}

	@Override
	public void stop() {
		try {
			logger.info(getName() + " is prepared for stop!");
			// stop does not check the current status, so destroy is called even if start never ran
			// or failed.
			status = WorkflowEngineStatus.STOPPING;
			ProcessEngines.destroy();
			status = WorkflowEngineStatus.STOPPED;
		} catch (Exception e) {
			status = WorkflowEngineStatus.ERRORED;
			logger.error(getName() + " is failed when stopping with exception msg[" + e.getMessage() + "]!");
			throw new KDException(e, WFErrorCode.engineStopErrord(),
					new Object[] { e.getMessage() });
		}
	}

	@Override
	public boolean isStarted() {
		return WorkflowEngineStatus.STARTED == status;
	}

}
