package kd.bos.workflow.testing;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRouteSetting;
import kd.bos.host.HostExample;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.service.impl.WorkflowEngineService;

/** Starts the engine on a fresh in-memory database and runs commands through it. */
public final class EngineTestSupport {

	private EngineTestSupport() {
	}

	/** Points every route at a new in-memory database and (re)starts the engine on it, with the host's services. */
	public static WorkflowEngineService startFreshEngine() {
		// A new random database name, so every start is empty; "*" routes everything there.
		System.setProperty(DBRouteSetting.PROPERTY, "*=jdbc:h2:mem:" + UUID.randomUUID());
		RequestContext rc = RequestContext.getOrCreate();
		rc.setAccountId("test");
		rc.setCurrUserId(1L);
		// The old engine goes before the services register and the new one starts on the new
		// database.
		ProcessEngines.destroy();
		HostExample.registerServices();
		WorkflowEngineService service = new WorkflowEngineService();
		service.start();
		return service;
	}

	/**
	 * As startFreshEngine(), with a new account (the process-wide caches are kept by account) and
	 * the given routes on fresh databases of their own: "scm=biz;;fi=biz" puts scm and fi on one
	 * database named biz.
	 */
	public static WorkflowEngineService startFreshEngine(String routes) {
		String run = UUID.randomUUID().toString();
		StringBuilder setting = new StringBuilder();
		for (String pair : routes.split(";;")) {
			String[] kv = pair.split("=");
			// Example: "scm=biz;;fi=biz" gives
			// "scm=jdbc:h2:mem:<run>-biz;;fi=jdbc:h2:mem:<run>-biz;;", one shared database. A pair
			// without "=" throws.
			setting.append(kv[0]).append("=jdbc:h2:mem:").append(run).append('-').append(kv[1]).append(";;");
		}
		WorkflowEngineService service = startFreshEngine();
		// Set after startFreshEngine(), which overwrites the property; the given routes come
		// before its "*" route.
		System.setProperty(DBRouteSetting.PROPERTY, setting + System.getProperty(DBRouteSetting.PROPERTY));
		// The new account keeps process-wide caches of earlier runs apart.
		RequestContext.get().setAccountId("acct-" + run);
		return service;
	}

	public static CommandExecutor executor() {
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor();
	}

	public static <T> T run(Command<T> command) {
		// Runs on the default engine's executor, so an engine must have been started.
		return executor().execute(command);
	}
}
