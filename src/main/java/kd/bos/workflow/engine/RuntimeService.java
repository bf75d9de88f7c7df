package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * The engine's service on running processes and their participants.
 */
public interface RuntimeService {

	/** The users the participant models give on the bill of the scope, in their order, each once. */
	List<Long> getUserIdsByCalculate(String businessKey, BusinessModelVariableScope scope, List<ParticipantModelEntityImpl> participants);
}
