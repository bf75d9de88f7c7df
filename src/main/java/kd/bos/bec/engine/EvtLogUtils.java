/*
 * Saves one event log entry through LogORM in its own transaction. If the insert throws, the
 * transaction is rolled back and the stack trace and log content are logged, so failures never
 * reach the caller.
 */
package kd.bos.bec.engine;

import java.util.Collections;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

public class EvtLogUtils {
    protected static Log log = LogFactory.getLog(EvtLogUtils.class);

    public static void saveEvtLog(final EventLogEntity evtLog) {
        // requiresNew keeps this insert apart from any transaction the caller has open.
        TXHandle handle = TX.requiresNew();
        try {
            LogORM.create().insert(Collections.singletonList(evtLog.getDynamicObject()));
        } catch (Exception e) {
            handle.markRollback();
            log.info(String.format("save-event-log-error[\r\n %s \r\n]", WfUtils.getExceptionStacktrace(e)));
            log.info(String.format("eventLog save error, content=%s", evtLog.getContent()));
        } finally {
            handle.close();
        }
    }
}
