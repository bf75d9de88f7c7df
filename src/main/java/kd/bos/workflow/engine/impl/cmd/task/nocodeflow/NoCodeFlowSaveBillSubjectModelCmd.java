/*
 * Creates a bill subject model for an entity number, but only when none exists yet in
 * `wf_billsubjectmodel`; an existing model is left unchanged. A new model takes the bill id from
 * entity metadata, the entity's name, and the given PC and mobile subject names. Each name is also
 * turned into a one-rule JSON expression. The entity is saved through the workflow repository
 * service.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class NoCodeFlowSaveBillSubjectModelCmd implements Command<Void> {

	private String entityNumber;

	/**
	 * Multi-language subject name for the PC side; `packageData` also derives the stored subject
	 * expression from it.
	 */
	private ILocaleString billSubjectName;

	/**
	 * Mobile counterpart of `billSubjectName`, handled the same way.
	 */
	private ILocaleString billSubjectMobName;

	public NoCodeFlowSaveBillSubjectModelCmd(String entityNumber, ILocaleString billSubjectName, ILocaleString billSubjectMobName) {
		this.entityNumber = entityNumber;
		this.billSubjectName = billSubjectName;
		this.billSubjectMobName = billSubjectMobName;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		//检查主题是否存在，不存在则新增
		QFilter[] filters = new QFilter[] {new QFilter("entitynumber", "=", this.entityNumber)};
		boolean exists = QueryServiceHelper.exists("wf_billsubjectmodel", filters);
		// An existing subject is not updated with the new names.
		if (exists){
			return null;
		}
		//新增方案
		BillSubjectModelEntity entity = new BillSubjectModelEntityImpl();
		// The metadata id of the entity is looked up first, because the bill name below needs it.
		String billId = MetadataDao.getIdByNumber(this.entityNumber, MetaCategory.Entity);
		entity.setBillId(billId);
		entity.setEntityNumber(this.entityNumber);
		entity.setBillName(WfUtils.getEntityName(this.entityNumber, billId));
		entity.setBillSubjectName(this.billSubjectName);
		entity.setBillSubject(packageData(this.billSubjectName));
		entity.setBillSubjectMobName(this.billSubjectMobName);
		entity.setBillSubjectMob(packageData(this.billSubjectMobName));
		ServiceFactory.getService(WorkflowService.class).getRepositoryService().saveBillSubject(entity);
		return null;
	}

	/**
	 * 组装单据主题格式
	 */
	private ILocaleString packageData(ILocaleString localString) {
		// Builds a one-element array holding an expression rule with scene `task`. Only the
		// request-language text of the name goes into `customSubject`, so other languages of the
		// input are not carried over. The JSON string is then wrapped back into a multi-language
		// value.
		JSONArray array = new JSONArray();
		Map<String, Object> billSubjectMap = new HashMap<>();
		billSubjectMap.put("sv_rule", "");
		billSubjectMap.put("customSubject", WfMultiLangUtils.getValueFromLocalString(localString, RequestContext.get().getLang().toString()));
		billSubjectMap.put("rule", "");
		billSubjectMap.put("type", "expression");
		billSubjectMap.put("scene", "task");
		array.add(billSubjectMap);
		return WfMultiLangUtils.getMultiLangValue(array.toJSONString());
	}
}
