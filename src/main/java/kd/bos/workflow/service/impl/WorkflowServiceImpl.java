package kd.bos.workflow.service.impl;

import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService {
	private final RepositoryService repositoryService = new RepositoryServiceImpl();

	@Override
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}
}
