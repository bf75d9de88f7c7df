package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Runs the repository's commands on the default engine.
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

	@Override
	public List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType) {
		return getCommandExecutor().execute(new GetNodeTemplateExpendDatasCmd(stencilType));
	}

	/** Finds through the engine's manager of that entity. */
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy) {
		return getCommandExecutor().execute(commandContext -> {
			EntityManager<?> manager = commandContext.getProcessEngineConfiguration().getEntityManager(entityNumber);
			if (manager == null) {
				throw new IllegalArgumentException("no entity manager for " + entityNumber);
			}
			return (List<T>) manager.findByQueryFilters(filters, selectFields, orderBy);
		});
	}
}
