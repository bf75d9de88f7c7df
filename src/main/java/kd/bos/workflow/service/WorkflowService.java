package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

/**
 * The workflow services other applications call, looked up through ServiceFactory.
 */
public interface WorkflowService {

	RepositoryService getRepositoryService();
}
