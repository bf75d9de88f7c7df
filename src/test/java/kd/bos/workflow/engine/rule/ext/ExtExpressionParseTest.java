/*
 * Evaluates condition strings through ConditionUtil.hasTrueCondition against a new execution whose
 * transient variable v holds the input. The conditions call three parsers by name: WfRoleParseImpl
 * maps users to workflow role ids, BSOrgParseImpl maps an org to the business units above it, and
 * ProcUserNameParseImpl maps users to names. Rows are inserted once for the class: two users each
 * in one role, and an org tree company > dept > team in view 01, where team also has a parent in
 * view 02. Results are compared as strings, and several inputs give comma-joined results.
 */
package kd.bos.workflow.engine.rule.ext;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.testing.EngineTestSupport;

/** The parsers as a condition reaches them by name, with an execution variable v as their input. */
class ExtExpressionParseTest {

	/**
	 * The ids are set once in rows() and shared by all tests; since tests only read them, test
	 * order does not matter.
	 */
	private static long alice;
	private static long bob;
	private static long manager;
	private static long clerk;
	private static long company;
	private static long dept;
	private static long team;

	@BeforeAll
	static void rows() {
		EngineTestSupport.startFreshEngine();
		alice = insert("bos_user", "name", text("Alice", "Alice-en"));
		bob = insert("bos_user", "name", text("Bob", "Bob-en"));
		manager = insert("wf_role", "name", text("Manager", "Manager-en"));
		clerk = insert("wf_role", "name", text("Clerk", "Clerk-en"));
		insert("wf_roleentry", "roleid", manager, "userid", alice);
		insert("wf_roleentry", "roleid", clerk, "userid", bob);
		company = insert("bos_org", "isbizunit", true);
		// dept is not a business unit, so it is skipped: team gives company, not dept.
		dept = insert("bos_org", "isbizunit", false);
		team = insert("bos_org", "isbizunit", true);
		// otherView is team's parent in view 02 only, and it does not appear in team's result,
		// which is just company.
		long otherView = insert("bos_org", "isbizunit", true);
		insert("bos_org_structure", "org", dept, "parent", company, "view", "01");
		insert("bos_org_structure", "org", team, "parent", dept, "view", "01");
		insert("bos_org_structure", "org", team, "parent", otherView, "view", "02");
	}

	private static boolean holds(String condition, Object v) {
		return holds(condition, v, null);
	}

	/** As holds, with the process variable Lang when lang is given. */
	private static boolean holds(String condition, Object v, String lang) {
		// Each call builds a new execution, so variables from one check never reach the next.
		ExecutionEntityImpl execution = new ExecutionEntityImpl();
		execution.setDynamicObject(BusinessDataServiceHelper.newDynamicObject("wf_execution"));
		execution.setTransientVariable("v", v);
		if (lang != null) {
			// When Lang is set, the name parser reads names in that language; without it the
			// request's language is used, as the language test shows.
			execution.setTransientVariable("Lang", lang);
		}
		return EngineTestSupport.run(ctx -> ConditionUtil.hasTrueCondition(condition, execution, "test"));
	}

	private static DynamicObject row(String entity, String fields, long id) {
		return QueryServiceHelper.queryOne(entity, fields, new QFilter[] { new QFilter("id", "=", id) });
	}

	@Test
	void usersGiveTheirWorkflowRoles() {
		assertTrue(holds("WfRoleParseImpl(v) == '" + manager + "'", alice));
		// "in" tests membership in the result, so bob's roles must contain clerk and not manager.
		assertTrue(holds(clerk + " in WfRoleParseImpl(v) && !(" + manager + " in WfRoleParseImpl(v))", bob));
	}

	@Test
	void anOrgGivesTheBusinessUnitsAboveItInView01WithoutItself() {
		assertTrue(holds("BSOrgParseImpl(v) == '" + company + "'", dept));
		assertTrue(holds("BSOrgParseImpl(v) == '" + company + "'", team));
		// company has no business unit above it, so the result is the empty string.
		assertTrue(holds("BSOrgParseImpl(v) == ''", company));
	}

	@Test
	void usersGiveTheirNames() {
		assertTrue(holds("ProcUserNameParseImpl(v) == 'Alice'", alice));
	}

	@Test
	void aUsersNameIsReadInTheProcesssLanguageElseTheRequests() {
		// The zh_CN name differs from the en_US one, so a match on "Alice" proves that the English
		// value was read.
		long user = insert("bos_user", "name", text("\u7231\u4e3d\u4e1d", "Alice"));
		assertTrue(holds("ProcUserNameParseImpl(v) == 'Alice'", user, "en_US"));
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(user, "bos_user");
		assertTrue(holds("ProcUserNameParseImpl(v) == 'Alice'", loaded, "en_US"));
		assertTrue(holds("ProcUserNameParseImpl(v) == 'Alice'", Arrays.asList(loaded), "en_US"));
		// The request language is changed for this one check and set back to zh_CN in finally, so
		// the tests after it are unaffected.
		RequestContext.get().setLang(Lang.en_US);
		try {
			assertTrue(holds("ProcUserNameParseImpl(v) == 'Alice'", user));
		} finally {
			RequestContext.get().setLang(Lang.zh_CN);
		}
	}

	@Test
	void badInputRaisesTheConditionParseError() {
		// Each condition is a different failure: a non-numeric string for the role parser, a
		// boolean for the org parser, a comma list with a non-numeric part, an unknown function
		// and a syntax error. All of them must end in the same error code.
		for (String condition : Arrays.asList("WfRoleParseImpl('x')", "BSOrgParseImpl(true)", "ProcUserNameParseImpl('1,y')", "Unknown(v)", "v ==")) {
			KDException e = assertThrows(KDException.class, () -> holds(condition, alice));
			assertEquals("bos.wf.conditionParseError", e.getErrorCode().getCode(), condition);
		}
	}

	@Test
	void eachParserTakesAnIdAnObjectACollectionAndACommaList() {
		DynamicObjectCollection collection = new DynamicObjectCollection();
		collection.add(row("bos_user", "id,name", alice));
		collection.add(row("bos_user", "id,name", bob));
		// The same two users are given as a comma string, as a collection of queried rows and as a
		// plain list of those rows; in every form the names come back comma-joined in input order.
		for (Object users : Arrays.asList(alice + "," + bob, collection, Arrays.asList(collection.get(0), collection.get(1)))) {
			assertTrue(holds(manager + " in WfRoleParseImpl(v) && " + clerk + " in WfRoleParseImpl(v)", users));
			assertTrue(holds("ProcUserNameParseImpl(v) == 'Alice,Bob'", users));
		}
		assertTrue(holds("WfRoleParseImpl(v) == '" + clerk + "'", collection.get(1)));
		assertTrue(holds("ProcUserNameParseImpl(v) == 'Bob'", collection.get(1)));
		assertTrue(holds("ProcUserNameParseImpl(v) == 'Bob'", String.valueOf(bob)));

		assertTrue(holds("BSOrgParseImpl(v) == '" + company + "'", row("bos_org", "id", dept)));
		assertTrue(holds("BSOrgParseImpl(v) == '" + company + "'", String.valueOf(team)));
		// Two orgs give their results joined in input order with duplicates kept, so dept and team
		// both give company.
		assertTrue(holds("BSOrgParseImpl(v) == '" + company + "," + company + "'", dept + "," + team));
	}
}
