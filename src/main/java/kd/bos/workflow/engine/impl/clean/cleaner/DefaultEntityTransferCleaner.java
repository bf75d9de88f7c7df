/*
 * Adds a log line naming the source and target entities, then delegates to BaseCleaner's transfer,
 * exposing it as public.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class DefaultEntityTransferCleaner extends BaseCleaner {
    
    private static Log log = LogFactory.getLog(DefaultEntityTransferCleaner.class);
    
    @Override
    public void transferToTargetEntity(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters,
                                       boolean sourceHasMultiLang, String sourceTableName) {
        log.info(String.format("实体数据转移开始执行，从[%s]转移至[%s]。", sourceEntityNumber, targetEntityNumber));
        super.transferToTargetEntity(sourceEntityNumber, targetEntityNumber, filters, sourceHasMultiLang,
                sourceTableName);
    }
}
