package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultEntityTransferCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultRegularTimeCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.ProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.RegularTimeCleaner;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Runs the configured cleaners (wf_cleandynamicconfig). Each configuration runs in a transaction of
 * its own: one that fails is rolled back and logged, and the others still run.
 */
public class CleanDataCalculator {
	private static final Log log = LogFactory.getLog(CleanDataCalculator.class);

	/**
	 * A new calculator per call. It holds no state besides the static log.
	 */
	public static CleanDataCalculator create() {
		return new CleanDataCalculator();
	}

	/** The process cleaners of the clean moment ("immediate" as processes end), on those processes' data. */
	public void executeProcessCleaners(CommandContext commandContext, String cleanMoment, List<String> businessKeys,
			List<Long> procInstIds) {
		for (CleanTaskConfigParam configParam : findConfigs(cleanMoment)) {
			run(configParam, () -> {
				// A blank cleaner falls back to DefaultProcessCleaner. A named class must
				// implement ProcessCleaner, or the cast throws and run rolls this configuration
				// back.
				ProcessCleaner cleaner = (ProcessCleaner) newCleaner(configParam, DefaultProcessCleaner.class);
				cleaner.execute(commandContext, configParam, businessKeys, procInstIds);
				return null;
			});
		}
	}

	/**
	 * The timing run: each timing configuration's cleaner, with the params it returns stored in
	 * FPARAMS for its next run. A transfer cleaner moves the rows of the main entity that pass the
	 * condition to the transfer entity.
	 */
	public void executeRegularTimeCleaners() {
		for (CleanTaskConfigParam configParam : findConfigs("timing")) {
			run(configParam, () -> {
				Object cleaner = newCleaner(configParam, DefaultRegularTimeCleaner.class);
				// The transfer cleaner is checked first because it moves rows itself and returns
				// no params, so FPARAMS stays as stored.
				if (cleaner instanceof DefaultEntityTransferCleaner) {
					((DefaultEntityTransferCleaner) cleaner).transferToTargetEntity(configParam.getMainEntityNumber(),
							configParam.getTransferEntity(), new QFilter[] { configParam.getConditionFilters() },
							configParam.hasMultiLang(), configParam.getTableName());
					return null;
				}
				// Any other class must implement RegularTimeCleaner, or the cast throws and only
				// this configuration is rolled back.
				Map<String, Object> params = ((RegularTimeCleaner) cleaner).execute(configParam);
				// A null result leaves FPARAMS untouched; otherwise the returned map replaces it
				// whole, written as JSON.
				if (params != null) {
					DB.update(DBRoute.workflow, "UPDATE T_WF_CLEANDYNAMICCONFIG SET FPARAMS = ? WHERE FID = ?",
							new Object[] { JSON.toJSONString(params), configParam.getId() });
				}
				return null;
			});
		}
	}

	/**
	 * Loads the configurations of one clean mode, ordered by id. Each gets its FPARAMS parsed into
	 * a map, which is empty when the stored text is blank.
	 */
	private List<CleanTaskConfigParam> findConfigs(String cleanMode) {
		List<CleanTaskConfigParam> configs = new ArrayList<>();
		for (DynamicObject config : BusinessDataServiceHelper.load("wf_cleandynamicconfig", null,
				new QFilter[] { new QFilter("cleanMode", "=", cleanMode) }, "id")) {
			Map<String, Object> params = new HashMap<>();
			String stored = config.getString("params");
			if (WfUtils.isNotEmpty(stored)) {
				for (Map.Entry<String, Object> entry : JSON.parseObject(stored).entrySet()) {
					// the cleaners read stored numbers (times, ids) as Long
					Object value = entry.getValue();
					params.put(entry.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
				}
			}
			configs.add(new CleanTaskConfigParam(config, params));
		}
		return configs;
	}

	/**
	 * The class needs an accessible no-argument constructor. Reflection failures propagate to run,
	 * which logs them.
	 */
	private Object newCleaner(CleanTaskConfigParam configParam, Class<?> defaultCleaner) throws ReflectiveOperationException {
		String cleaner = configParam.getCleaner();
		return (WfUtils.isEmpty(cleaner) ? defaultCleaner : Class.forName(cleaner)).getDeclaredConstructor().newInstance();
	}

	/**
	 * Gives one configuration's work a new transaction, apart from the caller's. An exception
	 * marks it for rollback and is logged with the configuration id and entity, not rethrown, so
	 * the loop goes on.
	 */
	private void run(CleanTaskConfigParam configParam, Callable<Void> work) {
		TXHandle tx = TX.requiresNew("CleanDataCalculator");
		try {
			work.call();
		} catch (Exception e) {
			tx.markRollback();
			log.error(String.format("清理配置[%s]实体[%s]执行失败：%s", configParam.getId(), configParam.getMainEntityNumber(),
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			// Closed on every path, so the new transaction never outlives this configuration.
			tx.close();
		}
	}
}
