/*
 * Queries node templates by stencil type, keeping only those whose enable flag is "1", and loads
 * just number, name and props definition, sorted by number. It copies each one into an API
 * NodeTemplate, so the result keeps the number order.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

/**
 * The enabled node templates that extend the nodes of a stencil type, by number.
 */
public class GetNodeTemplateExpendDatasCmd implements Command<List<NodeTemplate>> {
	private String stencilType;

	public GetNodeTemplateExpendDatasCmd(String stencilType) {
		this.stencilType = stencilType;
	}

	@Override
	public List<NodeTemplate> execute(CommandContext commandContext) {
		// The enable flag is compared with the string "1", so any other value leaves the template
		// out.
		QFilter[] filters = new QFilter[] { new QFilter("stencilType", "=", stencilType), new QFilter("enable", "=", "1") };
		List<NodeTemplateEntity> entities = commandContext.getNodeTemplateEntityManager().findByQueryFilters(filters,
				"number,name,propsDefinition", "number");
		// Sized to the query result; when nothing matches, the caller gets an empty list, not
		// null.
		List<NodeTemplate> nodeTemplates = new ArrayList<>(entities.size());
		for (NodeTemplateEntity entity : entities) {
			NodeTemplate nodeTemplate = new NodeTemplate();
			nodeTemplate.setNumber(entity.getNumber());
			// The localized name is reduced to the single string that getLocaleValue gives.
			nodeTemplate.setName(entity.getName().getLocaleValue());
			nodeTemplate.setPropsDefinition(entity.getPropsDefinition());
			nodeTemplates.add(nodeTemplate);
		}
		return nodeTemplates;
	}
}
