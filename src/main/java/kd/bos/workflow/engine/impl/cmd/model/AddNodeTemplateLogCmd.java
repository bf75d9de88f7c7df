/*
 * Builds one wf_nodetemplatelog record from the template's id and number, the operation and
 * content passed in, the current request's user and the present time. It then stores the record
 * with a single save call and reads nothing back.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

/**
 * Logs an operation on a node template (entity wf_nodetemplatelog): who did it and when, with an
 * optional description.
 */
public class AddNodeTemplateLogCmd implements Command<Void> {
	private String content;
	private NodeTemplateEntity nodeTemplate;
	private String operation;

	public AddNodeTemplateLogCmd(String content, NodeTemplateEntity nodeTemplate, String operation) {
		this.content = content;
		this.nodeTemplate = nodeTemplate;
		this.operation = operation;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("wf_nodetemplatelog");
		log.set("nodeTemplateId", nodeTemplate.getId());
		log.set("number", nodeTemplate.getNumber());
		log.set("operation", operation);
		log.set("content", content);
		// The operator comes from the request context, not from the template, so the log names
		// whoever runs the command.
		log.set("operatorId", RequestContext.get().getCurrUserId());
		// The time is taken when the command executes, not when it is constructed.
		log.set("createDate", WfUtils.now());
		SaveServiceHelper.save(new DynamicObject[] { log });
		return null;
	}
}
