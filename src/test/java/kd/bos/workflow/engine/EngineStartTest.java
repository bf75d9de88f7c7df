/*
 * Checks the start and stop lifecycle of the workflow engine service. A normal start builds the
 * default process engine with a command executor, and stop destroys it again. With the system
 * property wf.canRunWorkflow set to "false", start leaves the service stopped and builds no
 * engine. A database route pointing at an unusable JDBC URL makes start throw a KDException
 * carrying the engine-start error code. The after-each hook clears the switch property and
 * destroys the engines so the next test starts with none.
 */
package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRouteSetting;
import kd.bos.exception.KDException;
import kd.bos.workflow.service.impl.WorkflowEngineService;
import kd.bos.workflow.testing.EngineTestSupport;

class EngineStartTest {

	@AfterEach
	void reset() {
		System.clearProperty("wf.canRunWorkflow");
		// Destroys any engine built by a test so the default-engine lookups in the next test begin
		// empty.
		ProcessEngines.destroy();
	}

	@Test
	void startBuildsTheDefaultEngineAndStopDestroysIt() {
		WorkflowEngineService service = EngineTestSupport.startFreshEngine();
		assertTrue(service.isStarted());
		assertNotNull(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor());
		service.stop();
		assertFalse(service.isStarted());
		// After stop, the default process engine lookup returns null.
		assertNull(ProcessEngines.getDefaultProcessEngine());
	}

	@Test
	void workflowSwitchedOffLeavesTheEngineStopped() {
		// Destroys any engine left over first, so the null check below proves that start itself
		// built none.
		ProcessEngines.destroy();
		System.setProperty("wf.canRunWorkflow", "false");
		WorkflowEngineService service = new WorkflowEngineService();
		service.start();
		assertFalse(service.isStarted());
		assertNull(ProcessEngines.getDefaultProcessEngine());
	}

	@Test
	void failingInitIsReportedWithTheStartErrorCode() {
		ProcessEngines.destroy();
		// Sets the route property to the pattern "*" mapped to a JDBC URL with no matching driver,
		// so engine initialisation fails inside start.
		System.setProperty(DBRouteSetting.PROPERTY, "*=jdbc:nosuchdriver:x");
		WorkflowEngineService service = new WorkflowEngineService();
		KDException e = assertThrows(KDException.class, service::start);
		assertEquals("bos.wf.engineState.engineStartErrored", e.getErrorCode().getCode());
		// A failed start leaves the service reporting not started.
		assertFalse(service.isStarted());
	}
}
