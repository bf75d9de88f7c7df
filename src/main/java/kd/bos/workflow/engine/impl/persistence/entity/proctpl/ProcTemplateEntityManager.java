package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of process templates, with a count that can be made distinct on one field.
 */
public interface ProcTemplateEntityManager extends EntityManager<ProcTemplateEntity> {

	/** The number of templates passing the filters; when distinct, the number of different values of the field among them. */
	long countByFilter(String field, QFilter[] filters, boolean distinct);
}
