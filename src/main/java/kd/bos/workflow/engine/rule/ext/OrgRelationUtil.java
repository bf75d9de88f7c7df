package kd.bos.workflow.engine.rule.ext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Relations of users and organisations: the workflow roles users hold (wf_roleentry), and the
 * business-unit organisations above an organisation in an organisation view (bos_org_structure).
 */
public class OrgRelationUtil {

	private OrgRelationUtil() {
	}

	/** The ids of the workflow roles that hold any of the users; joined by commas when asText. */
	public static Object getWfRoleIdByUids(List<Long> userIds, Boolean asText) {
		Set<Long> roleIds = new LinkedHashSet<>();
		for (DynamicObject entry : QueryServiceHelper.query("wf_roleentry", "roleid",
				new QFilter[] { new QFilter("userid", "in", userIds) }, "roleid")) {
			roleIds.add(entry.getLong("roleid"));
		}
		if (!Boolean.TRUE.equals(asText)) {
			return roleIds;
		}
		StringBuilder text = new StringBuilder();
		for (Long roleId : roleIds) {
			text.append(text.length() == 0 ? "" : ",").append(roleId);
		}
		return text.toString();
	}

	/**
	 * The business units (bos_org.isbizunit) among the organisation and its superiors in the view,
	 * nearest first, as id texts.
	 */
	public static Set<String> getBSOrgIdsByOrgId(Long orgId, String orgViewType) {
		Set<String> bsOrgIds = new LinkedHashSet<>();
		Set<Long> seen = new LinkedHashSet<>();
		for (Long id = orgId; id != null && id != 0L && seen.add(id);) {
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,isbizunit", new QFilter[] { new QFilter("id", "=", id) });
			if (org != null && (Boolean) org.get("isbizunit")) {
				bsOrgIds.add(id.toString());
			}
			DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent",
					new QFilter[] { new QFilter("org", "=", id), new QFilter("view", "=", orgViewType) });
			id = node == null ? null : node.getLong("parent");
		}
		return bsOrgIds;
	}
}
