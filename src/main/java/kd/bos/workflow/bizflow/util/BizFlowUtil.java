package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Helpers of the business flows.
 */
public class BizFlowUtil {

	private BizFlowUtil() {
	}

	/**
	 * The order is kept and an empty collection gives an empty list. A null, blank or non-numeric
	 * key throws NumberFormatException.
	 */
	public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
		List<Long> keys = new ArrayList<>(businessKeys.size());
		for (String businessKey : businessKeys) {
			keys.add(Long.valueOf(businessKey));
		}
		return keys;
	}

	/** The entity's name, kept in entityMap once read. */
	public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
		// The metadata is read only the first time an entity number is asked for. entityMap must
		// be mutable.
		return entityMap.computeIfAbsent(entityNumber,
				number -> EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue());
	}

	/** The process variable naming the nodes a business flow started on a later bill skips: their ids, comma separated. */
	public static final String BOOTSKIPNODES = "bootSkipNodes";

	/** Whether the flow skips the node at its start; if so its history says so (execution type "skipWhenBoot"). */
	public static boolean ifSkipWhenBootThenRecordExecutionType(DelegateExecution execution, FlowElement element) {
		Object nodes = execution.getVariable(BOOTSKIPNODES);
		// The ids are matched exactly after a split on commas, with no trimming. In "UserTask1,
		// UserTask2" the second id is " UserTask2", which does not match "UserTask2".
		if (nodes == null || !Arrays.asList(String.valueOf(nodes).split(",")).contains(element.getId())) {
			return false;
		}
		// History is written only when the node is skipped. This needs an active command context,
		// and the execution must be an ExecutionEntity.
		Context.getCommandContext().getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, "skipWhenBoot", null);
		return true;
	}
}
