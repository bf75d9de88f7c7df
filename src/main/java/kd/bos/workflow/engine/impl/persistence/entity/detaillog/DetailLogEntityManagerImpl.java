package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DetailLogEntityManagerImpl extends AbstractEntityManager<DetailLogEntity> implements DetailLogEntityManager {

	public DetailLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends DetailLogEntity> getManagedEntityClass() {
		return DetailLogEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_detaillog";
	}

	@Override
	public DynamicObjectCollection getDetailLogList(String filterSql, List<Object> params, String orderBy) {
		String sql = "SELECT a.fid id, a.ftaskid taskId, a.fprocinstid procinstId, a.fprocdefid procdefId, a.factivityid activityId, "
				+ lang("factivityname", "activityName") + ", a.fentitynumber entityNumber, a.fbusinesskey businessKey, "
				+ "a.fcreatedate createDate, " + lang("fprocessname", "processName") + ", a.fassigneeid assigneeId, '' assigneeAvatar, "
				+ "a.fassignee assignee, a.fhandlestate handleState, a.fcategory category, " + lang("fopinion", "opinion")
				+ ", a.ferrormessage errorMessage, a.fchannel channel, a.fmessageid messageId, '' nodeBusinessKey, '' nodeEntityNumber "
				+ "FROM t_wf_detaillog a LEFT JOIN t_wf_detaillog_l b ON a.fid = b.fid AND b.flocaleid = ? WHERE 1 = 1 "
				+ (filterSql == null ? "" : filterSql) + (WfUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy);
		List<Object> all = new ArrayList<>();
		all.add(RequestContext.get().getLang().name());
		if (params != null) {
			all.addAll(params);
		}
		return queryPage(WfUtils.createAlgoKey("getDetailLogList"), sql, all, 0, -1);
	}

	private String lang(String column, String alias) {
		return WfMultiLangUtils.getGeneralLangSQL(getEntityName(), "a", "b", column, alias, alias);
	}
}
