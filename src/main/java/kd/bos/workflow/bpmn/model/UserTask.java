package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.ISupportExtension;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * A task done by people on a bill of the node's entity: its decisions, automatic handling,
 * expiry controls, the extension groups of its node templates (by template number) and its
 * withdraw listeners.
 */
public class UserTask extends FlowNode implements IEntitySupport, ISupportExtension {

	/**
	 * Returned through IEntitySupport for nodes bound to one entity.
	 */
	private String entityNumber;
	private ExpireModel expireModel;
	/**
	 * Null when absent, unlike the lists below, which start empty.
	 */
	private List<DecisionOption> decisionOptions;
	/**
	 * Null when the JSON gives no automatic handling.
	 */
	private AutoAudit autoAudit;
	/**
	 * Keyed by node template number. Null when absent.
	 */
	private Map<String, ExtendAttributeGroup> extAttrGroup;
	/** Class names of the plug-ins asked whether the task may be withdrawn. */
	private List<String> withdrawListeners;
	/**
	 * These start empty, so a task with none gives an empty list rather than null.
	 */
	private List<ActivitiListener> taskListeners = new ArrayList<>();
	/** The ids of the users who take part in the task. */
	private List<Long> participants = new ArrayList<>();
	/** Participant models of extended types, whose parsers give more users of the task. */
	private List<ParticipantModelEntityImpl> extParticipants = new ArrayList<>();

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	public ExpireModel getExpireModel() {
		return expireModel;
	}

	public List<DecisionOption> getDecisionOptions() {
		return decisionOptions;
	}

	public AutoAudit getAutoAudit() {
		return autoAudit;
	}

	public Map<String, ExtendAttributeGroup> getExtAttrGroup() {
		return extAttrGroup;
	}

	public List<String> getWithdrawListeners() {
		return withdrawListeners;
	}

	public List<ActivitiListener> getTaskListeners() {
		return taskListeners;
	}

	public List<Long> getParticipants() {
		return participants;
	}

	public List<ParticipantModelEntityImpl> getExtParticipants() {
		return extParticipants;
	}
}
