/*
 * Switches a batch of node templates, matched by number, to enabled or disabled, and reports the
 * outcome as a localized message instead of throwing. For each matched template, the code writes
 * the enable flag, adds an operation log entry through AddNodeTemplateLogCmd, and clears the
 * cached expand data for its stencil type, in that order. Any exception inside the loop ends the
 * batch and becomes a failure message.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

/**
 * @describe 禁用/启用节点模板
 */
public class SwitchNodeTemplateEnableCmd implements Command<String>, Serializable {
	private transient Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = -5626658584118219990L;
	/**
	 * Numbers go into an "in" filter, so numbers with no matching template are skipped without
	 * error.
	 */
	private List<String> nodeTemplateNumbers = new ArrayList<String>();
	private Boolean isEnabled;

	public SwitchNodeTemplateEnableCmd(List<String> nodeTemplateNumbers, Boolean isEnabled) {
		this.nodeTemplateNumbers = nodeTemplateNumbers;
		this.isEnabled = isEnabled;
	}

	public String execute(CommandContext commandContext) {
		// isEnabled is unboxed here, before the try, so it must not be null; the localized verb
		// fills both the success and the failure message.
		String enableOrDisable = isEnabled ? ResManager.loadKDString("启用", "SwitchNodeTemplateEnableCmd_1", "bos-wf-engine", new Object[0]) : ResManager.loadKDString("禁用", "SwitchNodeTemplateEnableCmd_2", "bos-wf-engine", new Object[0]);
		try {
			NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
			log.info(String.format("nodeTemplate's numbers are %s",nodeTemplateNumbers));
			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("number", "in", this.nodeTemplateNumbers);
			List<NodeTemplateEntity> nodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
			for (NodeTemplateEntity nodeTemplate : nodeTemplates) {
				// Enabled is stored as "1" and disabled as "0".
				String enableValue = isEnabled ? "1" : "0";
				nodeTemplate.setEnable(enableValue);
				nodeTemplateEntityManager.update(nodeTemplate);
				
				String operationValue = isEnabled ? "abled" : "disabled";
				(new AddNodeTemplateLogCmd(null, nodeTemplate, operationValue)).execute(commandContext);
				// Cached expand data is removed by the template's stencil type, so templates that
				// share a stencil type clear the same entry more than once.
				WfCacheHelper.removeNodeTemplateExpendData(nodeTemplate.getStencilType());
			}
		} catch (Exception e) {
			// The full stack trace is logged and only the exception message goes into the returned
			// string, so callers must inspect the result rather than catch an exception.
			log.error(WfUtils.getExceptionStacktrace(e));
			return String.format(ResManager.loadKDString("%1s失败，原因:%2s", "SwitchNodeTemplateEnableCmd_3", "bos-wf-engine", new Object[0]), enableOrDisable, e.getMessage());
		}
		return String.format(ResManager.loadKDString("%s成功。", "SwitchNodeTemplateEnableCmd_4", "bos-wf-engine", new Object[0]), enableOrDisable);
	}
}
