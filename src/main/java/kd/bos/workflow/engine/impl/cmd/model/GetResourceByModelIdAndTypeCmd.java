/*
 * Filters resources on both model id and type at once.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * A model's resource of one type (such as "graph_json"), or null.
 */
public class GetResourceByModelIdAndTypeCmd implements Command<ResourceEntity> {
	private Long modelId;
	private String type;

	public GetResourceByModelIdAndTypeCmd(Long modelId, String type) {
		this.modelId = modelId;
		this.type = type;
	}

	@Override
	public ResourceEntity execute(CommandContext commandContext) {
		QFilter[] filters = new QFilter[] { new QFilter("modelId", "=", modelId), new QFilter("type", "=", type) };
		List<ResourceEntity> resources = commandContext.getResourceEntityManager().findByQueryFilters(filters);
		// When several resources match, the first in the manager's result order wins, and no match
		// gives null rather than an exception.
		return resources.isEmpty() ? null : resources.get(0);
	}
}
