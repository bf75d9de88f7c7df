package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;

/**
 * Runs the repository's commands on the default engine.
 */
public class RepositoryServiceImpl implements RepositoryService {

	@Override
	public List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType) {
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor()
				.execute(new GetNodeTemplateExpendDatasCmd(stencilType));
	}
}
