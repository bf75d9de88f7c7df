package kd.bos.workflow.engine.rule.ext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Relations of users and organisations: the workflow roles users hold (wf_roleentry), the
 * business-unit organisations above an organisation in an organisation view (bos_org_structure),
 * and the users a person or organisation relation gives.
 */
public class OrgRelationUtil {

	private OrgRelationUtil() {
	}

	/** The ids of the workflow roles that hold any of the users; joined by commas when asText. */
	public static Object getWfRoleIdByUids(List<Long> userIds, Boolean asText) {
		// The query sorts by roleid. The LinkedHashSet keeps that order and holds each role once,
		// however many of the users hold it.
		Set<Long> roleIds = new LinkedHashSet<>();
		for (DynamicObject entry : QueryServiceHelper.query("wf_roleentry", "roleid",
				new QFilter[] { new QFilter("userid", "in", userIds) }, "roleid")) {
			roleIds.add(entry.getLong("roleid"));
		}
		// Only Boolean.TRUE gives text, so a null asText returns the set.
		if (!Boolean.TRUE.equals(asText)) {
			return roleIds;
		}
		StringBuilder text = new StringBuilder();
		for (Long roleId : roleIds) {
			// A comma goes before every id but the first. Roles 3 and 7 give "3,7", and no roles
			// give an empty text.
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
		// The walk stops when there is no parent, when the parent is 0, or when an id comes back.
		// The seen set keeps a cyclic structure from looping forever.
		for (Long id = orgId; id != null && id != 0L && seen.add(id);) {
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,isbizunit", new QFilter[] { new QFilter("id", "=", id) });
			// An organisation that is not found is skipped, but the walk still goes on to its
			// parent.
			if (org != null && (Boolean) org.get("isbizunit")) {
				bsOrgIds.add(id.toString());
			}
			DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent",
					new QFilter[] { new QFilter("org", "=", id), new QFilter("view", "=", orgViewType) });
			id = node == null ? null : node.getLong("parent");
		}
		return bsOrgIds;
	}

	// -- users by their places in the administrative organisations (bos_userposition, view "01") --
	private static final String ADMIN_VIEW = "01";

	/**
	 * The users the relation gives for the user: self (the user), superior (the managers of the
	 * user's departments), indirectSuperior (the managers of the organisations above them), equal
	 * (the others of the user's departments) or subordinate (the others of the departments the user
	 * manages).
	 */
	public static Set<Long> getUserIdsByPersonRelation(Long userId, String relation) {
		Set<Long> userIds = new LinkedHashSet<>();
		// self needs no query. It is the only relation that keeps the user in the result.
		if ("self".equals(relation)) {
			userIds.add(userId);
			return userIds;
		}
		// Each of the user's positions adds its own users. The set merges users who are found
		// through several departments.
		for (DynamicObject position : QueryServiceHelper.query("bos_userposition", "dpt,isincharge",
				new QFilter[] { new QFilter("user", "=", userId) })) {
			long dpt = position.getLong("dpt");
			if ("superior".equals(relation)) {
				userIds.addAll(getUserIdsByOrgRelation(dpt, "manager"));
			} else if ("indirectSuperior".equals(relation)) {
				DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent",
						new QFilter[] { new QFilter("org", "=", dpt), new QFilter("view", "=", ADMIN_VIEW) });
				// A department with no parent in the administrative view adds nobody.
				userIds.addAll(node == null ? new LinkedHashSet<>() : getUserIdsByOrgRelation(node.getLong("parent"), "manager"));
			} else if ("equal".equals(relation) || "subordinate".equals(relation) && (Boolean) position.get("isincharge")) {
				userIds.addAll(getUserIdsByOrgRelation(dpt, "direct"));
			}
		}
		// For every relation but self, the user is taken out of the result.
		userIds.remove(userId);
		return userIds;
	}

	/**
	 * The users of the organisation the relation gives: direct (its own staff), manager (its
	 * managers) or all (the staff of it and of the organisations below it).
	 */
	public static Set<Long> getUserIdsByOrgRelation(Long orgId, String relation) {
		Set<Long> userIds = new LinkedHashSet<>();
		QFilter filter = new QFilter("dpt", "=", orgId);
		// direct and all take every position of the organisation; manager takes only the positions
		// in charge of it.
		if ("manager".equals(relation)) {
			filter.and(new QFilter("isincharge", "=", true));
		}
		for (DynamicObject position : QueryServiceHelper.query("bos_userposition", "user", new QFilter[] { filter })) {
			userIds.add(position.getLong("user"));
		}
		// all recurses into each child in the administrative view, so it covers the whole subtree
		// below the organisation.
		if ("all".equals(relation)) {
			for (DynamicObject child : QueryServiceHelper.query("bos_org_structure", "org",
					new QFilter[] { new QFilter("parent", "=", orgId), new QFilter("view", "=", ADMIN_VIEW) })) {
				userIds.addAll(getUserIdsByOrgRelation(child.getLong("org"), relation));
			}
		}
		return userIds;
	}
}
