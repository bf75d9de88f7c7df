/*
 * Loads the template by id and copies six of its fields (number, name, process type, entity id,
 * entity number and graph data) into a fastjson object. The JSON text of that object becomes the
 * content of the returned DeployFile, and nothing is written to disk here.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * A process template as a file to deploy elsewhere: "<number>.proctpl", holding the template as JSON.
 */
public class GetProcTemplateExportFileCmd implements Command<DeployFile> {
	private Long templateId;

	public GetProcTemplateExportFileCmd(Long templateId) {
		this.templateId = templateId;
	}

	@Override
	public DeployFile execute(CommandContext commandContext) {
		ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(templateId);
		JSONObject content = new JSONObject();
		content.put("number", template.getNumber());
		content.put("name", template.getName());
		content.put("processType", template.getProcessType());
		content.put("entityId", template.getEntityId());
		content.put("entityNumber", template.getEntityNumber());
		content.put("data", template.getData());
		DeployFile file = new DeployFile();
		// For example, a template numbered ABC yields the file name ABC.proctpl.
		file.setFileName(String.format("%s.proctpl", template.getNumber()));
		file.setFileContent(content.toJSONString());
		return file;
	}
}
