package kd.bos.workflow.testing;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRouteSetting;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.service.impl.WorkflowEngineService;

/** Starts the engine on a fresh in-memory database and runs commands through it. */
public final class EngineTestSupport {

	private EngineTestSupport() {
	}

	/** Points every route at a new in-memory database and (re)starts the engine on it. */
	public static WorkflowEngineService startFreshEngine() {
		System.setProperty(DBRouteSetting.PROPERTY, "*=jdbc:h2:mem:" + UUID.randomUUID());
		RequestContext rc = RequestContext.getOrCreate();
		rc.setAccountId("test");
		rc.setCurrUserId(1L);
		ProcessEngines.destroy();
		WorkflowEngineService service = new WorkflowEngineService();
		service.start();
		return service;
	}

	public static CommandExecutor executor() {
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor();
	}

	public static <T> T run(Command<T> command) {
		return executor().execute(command);
	}
}
