/*
 * Renames a node template identified by its number, applying only the localized name from the
 * supplied map. execute validates the inputs and requires the number to match exactly one
 * template. It refuses templates without a development type, then writes the new name through the
 * node template entity manager. Every rejection is a KDBizException with a localized message, and
 * nothing is written until all checks pass.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

/**
 * @describe 修改实现方式为：节点开发的节点模板信息，目前只允许修改节点名称成功，其余字段不允许修改
 */
public class UpdateNodeTemplateInfoCmd implements Command<Void>, Serializable {
	private transient Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = -2533484710931953052L;
	private String nodeTemplateNumber;
	/**
	 * The map is transient, so Java serialization does not carry it; it must be present, not null,
	 * when execute runs.
	 */
	private transient Map<String, Object> nodeTemplateInfo;

	public UpdateNodeTemplateInfoCmd(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
		this.nodeTemplateNumber = nodeTemplateNumber;
		this.nodeTemplateInfo = nodeTemplateInfo;
	}

	public Void execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(this.nodeTemplateNumber)) {
			throw new KDBizException(ResManager.loadKDString("节点编码不能为空。", "UpdateNodeTemplateInfoCmd_1", "bos-wf-engine", new Object[0]));
		}
		// Any other map keys are ignored; a missing or plain-string name fails the ILocaleString
		// check below.
		Object nodeTemplateName = this.nodeTemplateInfo.get("nodeTemplateName");
		if (!(nodeTemplateName instanceof ILocaleString)) {
			throw new KDBizException(ResManager.loadKDString("节点名称应为多语言值。", "UpdateNodeTemplateInfoCmd_2", "bos-wf-engine", new Object[0]));
		}
		log.info(String.format("UpdateNodeTemplateInfoCmd's log info is: nodeTemplateNumber is %s;nodeTemplateInfo are %s;nodeTemplateName is %s", nodeTemplateNumber,nodeTemplateInfo,nodeTemplateInfo.get("nodeTemplateName")));
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("number", "=", this.nodeTemplateNumber);
		List<NodeTemplateEntity> nodeTemplates = commandContext.getNodeTemplateEntityManager().findByQueryFilters(filters);
		if (nodeTemplates == null || nodeTemplates.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("未查询到节点编码为%1$s的节点模板。", "UpdateNodeTemplateInfoCmd_3", "bos-wf-engine", new Object[0]), this.nodeTemplateNumber));
		}
		// Duplicate numbers are rejected rather than resolved by picking one, so exactly one
		// template is ever renamed.
		if (nodeTemplates.size() > 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("查询到多个节点编码为%1$s的节点模板。", "UpdateNodeTemplateInfoCmd_4", "bos-wf-engine", new Object[0]), this.nodeTemplateNumber));
		}
		NodeTemplateEntity nodeTemplate = nodeTemplates.get(0);
		// An empty development type marks the template as not editable; only templates with a
		// development type set can be renamed here.
		if (WfUtils.isEmpty(nodeTemplate.getDevelopmentType())) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点编码为%1$s的节点模板不可修改。", "UpdateNodeTemplateInfoCmd_5", "bos-wf-engine", new Object[0]), this.nodeTemplateNumber));
		}
		// Only the name changes on the loaded entity before update, so its other fields keep the
		// values just read.
		nodeTemplate.setILocaleStringName((ILocaleString) nodeTemplateName);
		commandContext.getNodeTemplateEntityManager().update(nodeTemplate);
		return null;
	}
}
