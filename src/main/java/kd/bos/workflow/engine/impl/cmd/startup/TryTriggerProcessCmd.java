package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * For each bill, the job that starts its process: the process definition the variable procdefid
 * names, else the latest deployed for the bill's entity and the operation. A bill without one gets
 * no job. The jobs are not stored: the caller inserts them and queues them once its command has
 * committed; each carries the variables (JSON) as its configuration, with the key of the separate
 * storage of a process that keeps its history in one.
 */
public class TryTriggerProcessCmd implements Command<List<JobEntity>> {

	private static final Log log = LogFactory.getLog(TryTriggerProcessCmd.class);

	protected final DynamicObject[] bills;
	protected final String operation;
	protected final Map<String, Object> variables;

	public TryTriggerProcessCmd(DynamicObject[] bills, String operation, Map<String, Object> variables) {
		this.bills = bills;
		this.operation = operation;
		// Null variables become an empty map, so later lookups need no null check.
		this.variables = variables == null ? new HashMap<>() : variables;
	}

	@Override
	public List<JobEntity> execute(CommandContext commandContext) {
		// Sized for one job per bill, the most there can be.
		List<JobEntity> jobs = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			String entityNumber = bill.getDataEntityType().getName();
			// A procdefid in the variables applies to every bill, whatever its entity.
			Long procDefId = findProcessDefinitionId(commandContext, entityNumber);
			if (procDefId == null) {
				log.info(String.format("no process for %s on operation %s", entityNumber, operation));
				continue;
			}
			JobEntity job = commandContext.getJobEntityManager().create();
			job.setJobType("message");
			job.setJobHandlerType(StartProcessJobHandler.TYPE);
			job.setProcessDefinitionId(procDefId);
			// The bill's primary key as text is the business key; for example, pk 1001 gives
			// "1001".
			job.setBusinessKey(String.valueOf(bill.getPkValue()));
			job.setEntityNumber(entityNumber);
			job.setOperation(operation);
			// The configuration is the variables as JSON, plus the separate-storage key when the
			// process type has one.
			job.setJobHandlerConfiguration(SerializationUtils.toJsonString(configuration(procDefId)));
			// Retries come from the engine's async executor setting.
			job.setRetries(commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
			jobs.add(job);
		}
		return jobs;
	}

	/** The variables, and the key of the separate storage that the process keeps its history in (as WfJobHandler reads it). */
	protected Map<String, Object> configuration(Long procDefId) {
		// The process of the definition is looked up again for every bill. A null type means this
		// process type has no separate storage.
		SeparateStorageType storage = SeparateStorageType.ofProcessType(ProcessDefinitionUtil.getProcessByProcDefId(procDefId).getProcessType());
		if (storage == null) {
			// The same map is returned, not a copy. The key below is added to a copy, so the
			// variables are never changed.
			return variables;
		}
		Map<String, Object> configuration = new HashMap<>(variables);
		configuration.put("separateStorageKey", storage.getKey());
		return configuration;
	}

	protected Long findProcessDefinitionId(CommandContext commandContext, String entityNumber) {
		Object procDefId = variables.get("procdefid");
		if (procDefId != null) {
			// Any value whose text is a number works, for example Integer 5 or "5". Other text
			// throws NumberFormatException.
			return Long.valueOf(procDefId.toString());
		}
		List<ProcessDefinitionEntity> definitions = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("entityNumber", "=", entityNumber), new QFilter("operation", "=", operation) }, "id",
				"createDate desc");
		return definitions.isEmpty() ? null : definitions.get(0).getId();
	}
}
