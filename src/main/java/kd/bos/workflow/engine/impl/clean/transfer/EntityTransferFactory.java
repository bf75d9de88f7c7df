package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Makes the transfer between two entities: a property maps onto the other entity's property of the
 * same name, without regard to case. A source that is only a name (such as wf_historicalprocesses,
 * whose businesskey and processinstanceid name the process keys) is never read.
 */
public class EntityTransferFactory {

	private EntityTransferFactory() {
	}

	public static EntityTransfer createEntityTransfer(String sourceEntityNumber, String targetEntityNumber) {
		return new EntityTransfer() {
			@Override
			public Object getTargetValue(String targetProperty, Row sourceRow) {
				// The target property name is looked up on the source entity. A source without
				// that property yields null, not an error.
				IDataEntityProperty source = EntityMetadataCache.getDataEntityType(sourceEntityNumber).getProperty(targetProperty);
				return source == null ? null : sourceRow.get(source.getName());
			}

			@Override
			public String getTargetProperty(String sourceProperty) {
				// Returns the target's own property name, so callers write with the target's
				// spelling.
				IDataEntityProperty target = EntityMetadataCache.getDataEntityType(targetEntityNumber).getProperty(sourceProperty);
				return target == null ? null : target.getName();
			}
		};
	}
}
