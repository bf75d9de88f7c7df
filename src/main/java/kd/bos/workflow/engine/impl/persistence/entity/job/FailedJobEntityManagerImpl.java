package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A failed job has the dead-letter job's columns, id included; its texts are in the row's language.
 */
public class FailedJobEntityManagerImpl implements FailedJobEntityManager {

	@Override
	public void createFailedJobByDeadLetterJob(Row deadLetterJob) {
		DynamicObject failedJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
		for (IDataEntityProperty property : failedJob.getDynamicObjectType().getProperties()) {
			// Each field is read from the row by its alias, the column name, so the row's columns
			// must carry those names.
			failedJob.set(property.getName(), deadLetterJob.get(property.getAlias()));
		}
		// Saved as a new object, keeping the dead-letter job's id.
		SaveServiceHelper.save(new DynamicObject[] { failedJob });
	}
}
