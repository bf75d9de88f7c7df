/*
 * Tests UpdateLatestProcessDefaultSchemeCmd, which copies a model's graph_json resource into the
 * default scheme of that model's newer process definition. Setup gives model 7 two definitions,
 * each with its own default scheme whose resource holds SCHEME_GRAPH. Each test then reads FDATA
 * back to see which resource, if any, changed.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.testing.EngineTestSupport;

class UpdateLatestProcessDefaultSchemeCmdTest {
	private static final long MODEL = 7L;
	/**
	 * The starting graph of every scheme: Start, Audit and End with no element properties.
	 */
	private static final String SCHEME_GRAPH = model("{'name':'old'}", "Start:StartSignalEvent", "Audit:UserTask", "End:EndNoneEvent");
	private long olderScheme;
	private long newerScheme;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		// Insertion order matters: the second definition is the newer one, and its scheme is the
		// one the command is expected to overwrite.
		olderScheme = scheme(insert("wf_processdefinition", "modelId", MODEL));
		newerScheme = scheme(insert("wf_processdefinition", "modelId", MODEL));
	}

	/** A default scheme of the definition; gives its resource's id. */
	private static long scheme(long procDefId) {
		// The resource is written first because the scheme row stores its id.
		long resourceId = insert("wf_resource", "type", "graph_json", "data", SCHEME_GRAPH);
		insert("wf_dynconfigscheme", "processDefinitionId", procDefId, "isDefault", true, "resourceId", resourceId);
		return resourceId;
	}

	private static String data(long resourceId) {
		return DB.query(DBRoute.workflow, "SELECT FDATA FROM t_wf_resource WHERE FID = ?", new Object[] { resourceId },
				rs -> rs.next() ? rs.getString(1) : null);
	}

	@Test
	void copiesTheModelIntoTheNewestDefaultScheme() {
		// Same elements as the scheme, with only the process name and the Audit task's name
		// changed, so the update is allowed.
		String graph = model("{'name':'new'}", "Start:StartSignalEvent", "Audit:UserTask:{'name':'Review'}", "End:EndNoneEvent");
		insert("wf_resource", "modelId", MODEL, "type", "graph_json", "data", graph);

		EngineTestSupport.run(new UpdateLatestProcessDefaultSchemeCmd(MODEL));

		assertEquals(graph, data(newerScheme));
		// The older definition's scheme keeps its graph.
		assertEquals(SCHEME_GRAPH, data(olderScheme));
	}

	@Test
	void aModelElementMissingFromTheSchemeIsRefused() {
		// Notify is in the model but not in the scheme, so the command throws and leaves the
		// scheme data as it was.
		insert("wf_resource", "modelId", MODEL, "type", "graph_json", "data",
				model("{}", "Start:StartSignalEvent", "Audit:UserTask", "Notify:NotifyTask", "End:EndNoneEvent"));

		WFException e = assertThrows(WFException.class, () -> EngineTestSupport.run(new UpdateLatestProcessDefaultSchemeCmd(MODEL)));

		assertEquals("流程模型与流程方案中的节点或线有差异，不允许更新。", e.getMessage());
		assertEquals(SCHEME_GRAPH, data(newerScheme));
	}

	@Test
	void aModelWithoutDefinitionChangesNothing() {
		// Model 8 has a resource but no process definition. The command finishes without error and
		// touches neither scheme.
		insert("wf_resource", "modelId", 8L, "type", "graph_json", "data", model("{}", "Start:StartSignalEvent"));

		EngineTestSupport.run(new UpdateLatestProcessDefaultSchemeCmd(8L));

		assertEquals(SCHEME_GRAPH, data(newerScheme));
		assertEquals(SCHEME_GRAPH, data(olderScheme));
	}
}
