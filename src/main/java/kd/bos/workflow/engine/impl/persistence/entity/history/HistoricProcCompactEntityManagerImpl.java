/*
 * Reads and deletes compacted process history. Each wf_historicproccompact row stores one process
 * instance's activity history as serialized text, in a property whose name comes from
 * CompactFinishProcDatasCmd.getCompactPropertyName. Activity lookups load one or more rows and
 * deserialize the text with CollectionBinder into DynamicObjects. They wrap each object as a
 * HistoricActivityInstanceEntity through the activity manager, then filter, project or sort in
 * memory. Business-key lookups go first through the compact relation records, which map business
 * keys to process instance ids, and then load the matching compact rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.history.CompactFinishProcDatasCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricProcCompactEntityManagerImpl extends AbstractEntityManager<HistoricProcCompactEntity>
		implements HistoricProcCompactEntityManager {

	public HistoricProcCompactEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public HistoricProcCompactEntity findByProcInstId(Long procInstId) {
		// Only the first matching row is returned, or null when there is none, so a process
		// instance is treated as having at most one compact row.
		EntityQueryBuilder<HistoricProcCompactEntity> eb = createQueryBuilder()
				.addFilter("processInstanceId", procInstId);
		List<HistoricProcCompactEntity> list = findByQueryBuilder(eb);
		if (WfUtils.isEmptyForCollection(list)) {
			return null;
		}
		return list.get(0);
	}

	@Override
	public List<HistoricProcCompactEntity> findByProcInstIds(Set<Long> procInstIds) {
		EntityQueryBuilder<HistoricProcCompactEntity> eb = createQueryBuilder()
				.addFilter("processInstanceId", "in", procInstIds);
		return findByQueryBuilder(eb);
	}

	@Override
	public Class<? extends HistoricProcCompactEntity> getManagedEntityClass() {
		return HistoricProcCompactEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "id,processinstanceid,actinfo";
	}

	@Override
	public String getEntityName() {
		return "wf_historicproccompact";
	}

	@Override
	public void deleteHistoricActInstWideEntityByProcInstId(Long procInstId) {
		// The row is looked up first, so an instance without one is a no-op; relation rows are
		// deleted only after a compact row was found and deleted.
		HistoricProcCompactEntity entity = findByProcInstId(procInstId);
		if (entity == null) {
			return;
		}
		delete(entity);
		getHistoricCompactRelaEntityManager().deleteByProcInstId(procInstId);
	}

	@Override
	public List<HistoricActivityInstanceEntity> getEntitysFromWideByProcInstIdsAndActType(
			Set<Long> processInstanceIds, String activityType, Set<String> fields) {
		// Every activity of every given instance is decoded first and then filtered by type. With
		// a non-empty fields set, each match is copied into a new entity holding only those
		// trimmed property names: {" id ", "activityId"} gives entities with just id and
		// activityId set.
		List<HistoricActivityInstanceEntity> result = new ArrayList(10);
		List<HistoricActivityInstanceEntity> allEntitys = getEntitysFromWideByProcInstIds(processInstanceIds);
		if (WfUtils.isEmptyForCollection(allEntitys)) {
			// This hands back the decoded list itself, which is empty at this point.
			return allEntitys;
		}
		HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
		for (HistoricActivityInstanceEntity actEntity : allEntitys) {
			// activityType must be non-null, since equals is called on it.
			if (activityType.equals(actEntity.getActivityType())) {
				if (WfUtils.isEmptyForCollection(fields)) {
					result.add(actEntity);
				} else {
					HistoricActivityInstanceEntity entity = actManager.create();
					for (String queryField : fields) {
						entity.getDynamicObject().set(queryField.trim(), actEntity.getDynamicObject().get(queryField.trim()));
					}
					result.add(entity);
				}
			}
		}
		// The intermediate list is emptied only after its matches are in result; entities added to
		// result unprojected stay valid.
		allEntitys.clear();
		return result;
	}

	@Override
	public List<HistoricActivityInstanceEntity> getEntitysFromWideByBusinessKeysAndActType(Set<String> businessKeys,
			String actType, Set<String> fields) {
		List<HistoricActivityInstanceEntity> result = new ArrayList(10);
		List<HistoricActivityInstanceEntity> allEntitys = getEntitysFromWideByBusinessKeys(businessKeys);
		if (WfUtils.isEmptyForCollection(allEntitys)) {
			return allEntitys;
		}
		HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
		for (HistoricActivityInstanceEntity actEntity : allEntitys) {
			// Relation rows lead to whole process instances, so activities of those instances
			// whose own business key is outside the set are dropped here.
			if ((actType.equals(actEntity.getActivityType())) && (businessKeys.contains(actEntity.getBusinessKey()))) {
				if (WfUtils.isEmptyForCollection(fields)) {
					result.add(actEntity);
				} else {
					HistoricActivityInstanceEntity entity = actManager.create();
					for (String queryField : fields) {
						entity.getDynamicObject().set(queryField.trim(), actEntity.getDynamicObject().get(queryField.trim()));
					}
					result.add(entity);
				}
			}
		}
		allEntitys.clear();
		return result;
	}

	@Override
	public List<HistoricActivityInstanceEntity> getEntitysFromWide(Long procInstId, String orderByStr) {
		List<HistoricActivityInstanceEntity> result = new ArrayList(10);
		HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
		HistoricProcCompactEntity entity = findByProcInstId(procInstId);
		if (entity == null) {
			return result;
		}
		// The property name is derived from the activity-instance entity number, the same
		// derivation used in getEntitysFromWideByProcInstIds.
		String actEntityJson = entity.getDynamicObject()
				.getString(
						CompactFinishProcDatasCmd.getCompactPropertyName(EntityNumberConstant.getHiActInstEntityNumber()));

		// A missing row and blank text both yield an empty, mutable list rather than null.
		if (WfUtils.isEmpty(actEntityJson))
			return result;
		CollectionBinder binder = new CollectionBinder();
		CollectionSerialize collectionSerialize = (CollectionSerialize) binder.getDcJsonSerializer()
				.deserializeFromString(actEntityJson, null);
		List<DynamicObject> hiActDynObjects = collectionSerialize.getDynamicObjects();
		for (DynamicObject dyObject : hiActDynObjects) {
			// Each DynamicObject is wrapped as an entity without any further query.
			HistoricActivityInstanceEntity hiActEntity = actManager.create(dyObject);
			result.add(hiActEntity);
		}
		// Sorting runs only after all entities are built; a null or blank orderBy keeps the
		// serialized order.
		if (WfUtils.isNotEmpty(orderByStr)) {
			sortHiActInsts(result, orderByStr);
		}
		return result;
	}

	@Override
	public HistoricActivityInstanceEntity getEntitysFromWideByTaskId(Long taskId) {
		// Only processInstanceId is fetched from the task history entity; a task id with no
		// history row returns null without reading compact data.
		DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
				"processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
		if (hiTaskInst != null) {
			Long procInstId = Long.valueOf(hiTaskInst.getLong("processInstanceId"));

			List<HistoricActivityInstanceEntity> hiActList = getEntitysFromWide(procInstId, null);

			for (HistoricActivityInstanceEntity hiAct : hiActList) {
				// taskId is on the left of equals, so activities without a task id compare false,
				// and the first match wins.
				if (taskId.equals(hiAct.getTaskId())) {
					return hiAct;
				}
			}
		}
		return null;
	}

	@Override
	public HistoricActivityInstanceEntity getEntitysFromWideActivityInstId(Long processInstanceId,
			Long activityInstId) {
		// Decodes the whole instance and scans it in order; returns null when the instance has no
		// compact row or no activity with that id.
		List<HistoricActivityInstanceEntity> hiActList = getEntitysFromWide(processInstanceId, null);

		for (HistoricActivityInstanceEntity hiAct : hiActList) {
			if (activityInstId.equals(hiAct.getId())) {
				return hiAct;
			}
		}
		return null;
	}

	@Override
	public List<HistoricActivityInstanceEntity> getEntitysFromWideByActivityId(Long processInstanceId,
			String activityId, String orderBy) {
		List<HistoricActivityInstanceEntity> result = new ArrayList();
		// Filtering keeps the order that orderBy produced, so sorted input gives sorted output.
		List<HistoricActivityInstanceEntity> allEntitys = getEntitysFromWide(processInstanceId, orderBy);
		for (HistoricActivityInstanceEntity entity : allEntitys) {
			if (entity.getActivityId().equals(activityId)) {
				result.add(entity);
			}
		}
		return result;
	}

	@Override
	public HistoricActivityInstanceEntity getActFromWideByBusinessKeyAndId(String businessKey, Long activityInstId) {
		// An empty key or id, as WfUtils judges them, returns null before any query.
		if ((WfUtils.isEmpty(businessKey)) || (WfUtils.isEmpty(activityInstId))) {
			return null;
		}
		Set<String> businessKeys = new HashSet(1);
		businessKeys.add(businessKey);
		List<HistoricActivityInstanceEntity> allEntitys = getEntitysFromWideByBusinessKeys(businessKeys);
		if (WfUtils.isEmptyForCollection(allEntitys)) {
			return null;
		}
		for (HistoricActivityInstanceEntity entity : allEntitys) {
			if (activityInstId.equals(entity.getId())) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Returns the stored text of one compact property for each process instance linked to the
	 * business keys. The list is empty when the property name is blank, no relation row matches,
	 * or no compact row holds text.
	 */
	private List<String> getZipFeildTextByEntityNumberAndBusinessKey(String compactEntityNumber,
			Set<String> businessKeys) {
		List<String> feildTexts = new ArrayList(businessKeys.size());
		String feildName = CompactFinishProcDatasCmd.getCompactPropertyName(compactEntityNumber);
		if (WfUtils.isEmpty(feildName)) {
			return feildTexts;
		}
		List<HistoricCompactRelaEntity> relaEntitys = getHistoricCompactRelaEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("businessKey", "in", businessKeys) });
		if (WfUtils.isEmptyForCollection(relaEntitys)) {
			return feildTexts;
		}
		// The set merges duplicate process ids: if keys A and B both map to instance 7, the query
		// holds 7 once and yields one text.
		Set<Long> procInstIds = new HashSet(16);
		for (HistoricCompactRelaEntity relaEntity : relaEntitys) {
			procInstIds.add(relaEntity.getProcessInstanceId());
		}
		List<HistoricProcCompactEntity> wideEntitys = findByQueryFilters(
				new QFilter[] { new QFilter("processInstanceId", "in", procInstIds) }, feildName, null);
		if (WfUtils.isEmptyForCollection(wideEntitys)) {
			return feildTexts;
		}
		for (HistoricProcCompactEntity wideEntity : wideEntitys) {
			String feildJson = wideEntity.getDynamicObject().getString(feildName);
			if (WfUtils.isNotEmpty(feildJson)) {
				feildTexts.add(feildJson);
			}
		}
		return feildTexts;
	}

	private List<HistoricActivityInstanceEntity> getEntitysFromWideByProcInstIds(Set<Long> processInstanceIds) {
		List<HistoricActivityInstanceEntity> result = new ArrayList(10);
		HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
		List<HistoricProcCompactEntity> entitys = findByProcInstIds(processInstanceIds);
		// One binder serves every row; rows with blank text contribute nothing.
		CollectionBinder binder = new CollectionBinder();
		for (HistoricProcCompactEntity entity : entitys) {
			String actEntityJson = entity.getDynamicObject().getString(CompactFinishProcDatasCmd
					.getCompactPropertyName(EntityNumberConstant.getHiActInstEntityNumber()));
			if (!WfUtils.isEmpty(actEntityJson)) {

				CollectionSerialize collectionSerialize = (CollectionSerialize) binder.getDcJsonSerializer()
						.deserializeFromString(actEntityJson, null);
				List<DynamicObject> hiActDynObjects = collectionSerialize.getDynamicObjects();
				for (DynamicObject dyObject : hiActDynObjects) {
					HistoricActivityInstanceEntity hiActEntity = actManager.create(dyObject);
					result.add(hiActEntity);
				}
			}
		}
		return result;
	}

	private List<HistoricActivityInstanceEntity> getEntitysFromWideByBusinessKeys(Set<String> businessKeys) {
		List<HistoricActivityInstanceEntity> result = new ArrayList(10);
		HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
		// Empty keys return at once, so no relation query is built with an empty in-list.
		if (WfUtils.isEmptyForCollection(businessKeys)) {
			return result;
		}
		List<String> actInfos = getZipFeildTextByEntityNumberAndBusinessKey(
				EntityNumberConstant.getHiActInstEntityNumber(), businessKeys);

		CollectionBinder binder = new CollectionBinder();
		for (String actInfoJson : actInfos) {
			CollectionSerialize collectionSerialize = (CollectionSerialize) binder.getDcJsonSerializer()
					.deserializeFromString(actInfoJson, null);
			List<DynamicObject> hiActDynObjects = collectionSerialize.getDynamicObjects();
			for (DynamicObject dyObject : hiActDynObjects) {
				HistoricActivityInstanceEntity hiActEntity = actManager.create(dyObject);
				result.add(hiActEntity);
			}
		}

		return result;
	}

	// a trailing "asc"/"desc" applies to every comma-separated field
	private void sortHiActInsts(List<HistoricActivityInstanceEntity> hiActInsts, String orderByStr) {
		if (WfUtils.isEmpty(orderByStr)) {
			return;
		}
		// Lower-casing with a fixed locale makes field names and the suffix case-insensitive. For
		// example, "createDate, id DESC" becomes "createdate, id desc", sets the reverse flag and
		// leaves "createdate" and " id" to sort by.
		orderByStr = orderByStr.trim().toLowerCase(Locale.ENGLISH);
		boolean reverseOrderFlag = false;
		if (orderByStr.endsWith("desc")) {
			reverseOrderFlag = true;
			orderByStr = orderByStr.substring(0, orderByStr.indexOf("desc")).trim();
		} else if (orderByStr.endsWith("asc")) {
			orderByStr = orderByStr.substring(0, orderByStr.indexOf("asc")).trim();
		}

		// Copied into a variable that is never reassigned so the lambda can capture it.
		boolean reverseOrder = reverseOrderFlag;
		if (WfUtils.isNotEmpty(orderByStr)) {
			String[] orderBys = orderByStr.split(",");
			// The sort is stable, so sorting by the last field first leaves the first field as the
			// main key, as in SQL.
			for (int i = orderBys.length - 1; i >= 0; i--) {
				// The field may keep spaces from the split; getOrderResult trims it.
				final String field = orderBys[i];
				hiActInsts.sort((act1, act2) -> {
					int orderResult = getOrderResult(act1, act2, field);
					if (orderResult == 0) {
						return 0;
					}
					// Only non-zero results are negated, so ties stay ties under desc and the
					// order from earlier passes is kept.
					if (reverseOrder) {
						return -orderResult;
					}
					return orderResult;
				});
			}
		}
	}

	/**
	 * Unknown field names fall through with 0, which leaves the list order from earlier passes
	 * unchanged.
	 */
	private int getOrderResult(HistoricActivityInstanceEntity act1, HistoricActivityInstanceEntity act2, String field) {
		int result = 0;
		switch (field.trim()) {
		case "id":
			// Never returns 0 for "id", whose values differ; equal create dates compare as equal,
			// so the stable sort keeps their order.
			result = act1.getId().longValue() < act2.getId().longValue() ? -1 : 1;
			break;
		case "level":
			result = act1.getLevel() - act2.getLevel();
			break;
		case "step":
			result = act1.getStep() - act2.getStep();
			break;
		case "createdate":
			// Both entities need a non-null create date, since compareTo is called on the first
			// one's value.
			result = act1.getCreateDate().compareTo(act2.getCreateDate());
		}

		return result;
	}
}
