/*
 * Loads the resource that the scheme's resource id points to and replaces its data with the given
 * graph JSON. Then, only when a name is passed, it saves the renamed scheme through its own entity
 * manager, after the resource update.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * Replaces the graph JSON of a scheme's resource and, when a name is given, renames the scheme.
 */
public class UpdateDynamicConfigSchemeCmd implements Command<Void> {
	private DynamicConfigSchemeEntity scheme;
	private String resourceData;
	private ILocaleString name;

	public UpdateDynamicConfigSchemeCmd(DynamicConfigSchemeEntity scheme, String resourceData, ILocaleString name) {
		this.scheme = scheme;
		this.resourceData = resourceData;
		this.name = name;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resourceManager.findById(scheme.getResourceId());
		resource.setData(resourceData);
		// The new data replaces the stored JSON whole; nothing is merged with the old graph.
		resourceManager.update(resource);
		// With a null name the scheme is neither changed nor saved, so a graph-only edit passes
		// null.
		if (name != null) {
			scheme.setName(name);
			commandContext.getDynamicConfigSchemeEntityManager().update(scheme);
		}
		return null;
	}
}
