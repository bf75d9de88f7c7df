/*
 * Loads the template, inserts the caller's model so that it gets an id, and builds a graph_json
 * resource for that id holding the template's data. It inserts the resource, points the model's
 * BPMNXMLID at it and saves the model again.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * Stores a new model whose graph JSON is a copy of the template's; gives the model's id.
 */
public class CreateModelByTemplateCmd implements Command<Long> {
	private Long templateId;
	private ModelEntity model;

	public CreateModelByTemplateCmd(Long templateId, ModelEntity model) {
		this.templateId = templateId;
		this.model = model;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(templateId);
		ModelEntityManager modelManager = commandContext.getModelEntityManager();
		// The model must be inserted before the resource is filled, because resource.setModelId
		// needs model.getId().
		modelManager.insert(model);
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resourceManager.create();
		resource.setModelId(model.getId());
		resource.setType("graph_json");
		resource.setData(template.getData());
		resourceManager.insert(resource);
		// The model is updated a second time because the resource id exists only after the
		// resource insert.
		model.setBPMNXMLID(resource.getId());
		modelManager.update(model);
		return model.getId();
	}
}
