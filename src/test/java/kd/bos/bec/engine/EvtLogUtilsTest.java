/*
 * Checks that an event log saved with EvtLogUtils.saveEvtLog remains after the command it was
 * saved in fails, and that a second save which collides on the id is only logged and does not
 * throw.
 */
package kd.bos.bec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.testing.EngineTestSupport;

class EvtLogUtilsTest {

	@Test
	void theEventLogIsKeptWhenTheCommandFailsAndAFailedSaveIsOnlyLogged() {
		EngineTestSupport.startFreshEngine();
		EventLogEntity log = new EventLogEntityImpl();
		log.setContent("sent 2 messages");
		// run passes on the handler's exception, so the IllegalStateException reaches the
		// assertion.
		assertThrows(IllegalStateException.class, () -> EngineTestSupport.run(ctx -> {
			EvtLogUtils.saveEvtLog(log);
			// a log whose id is taken: the insert fails and is only logged
			EventLogEntity clash = new EventLogEntityImpl();
			// Reusing the first log's id makes this insert fail.
			clash.setId(log.getId());
			clash.setContent("clash");
			EvtLogUtils.saveEvtLog(clash);
			throw new IllegalStateException("the handler failed");
		}));
		// One row: the first log survived the failed command and the clashing one was never
		// stored.
		assertEquals(1, QueryServiceHelper.query("evt_loges", "id, content", null).size());
		assertEquals("sent 2 messages", QueryServiceHelper.queryOne("evt_loges", "content",
				new QFilter[] { new QFilter("id", "=", log.getId()) }).getString("content"));
	}
}
