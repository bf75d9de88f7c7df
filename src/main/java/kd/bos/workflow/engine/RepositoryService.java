package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.api.NodeTemplate;

/**
 * The engine's service for models and templates.
 */
public interface RepositoryService {

	/** The enabled node templates that extend the nodes of the stencil type. */
	List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType);
}
