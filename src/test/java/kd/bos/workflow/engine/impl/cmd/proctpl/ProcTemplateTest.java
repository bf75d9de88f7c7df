/*
 * Tests three process-template commands. CreateProcessesByTemplatesCmd turns templates into models
 * of an app, swapping entity and role references. DeleteProcTemplateCategoryCmd refuses a category
 * holding templates unless confirmed. ExportProcTemplatePresetSQL writes a zip of preset SQL
 * scripts. Each test starts a fresh engine, writes the rows it needs directly, and reads results
 * back by id through QueryServiceHelper.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.testing.EngineTestSupport;

class ProcTemplateTest {

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
	}

	/**
	 * Reads the listed fields of the single row of an entity with this id.
	 */
	private static DynamicObject row(String entity, String fields, long id) {
		return QueryServiceHelper.queryOne(entity, fields, new QFilter[] { new QFilter("id", "=", id) });
	}

	@Test
	void createsAModelPerTemplateWithTheAppsEntitiesAndRoles() {
		// The app row: id app1, whose number scm is used by the export test as the script prefix.
		DB.update(DBRoute.workflow, "INSERT INTO t_meta_bizapp (FID, FNUMBER) VALUES ('app1', 'scm')", null);
		String entity = "INSERT INTO t_meta_entityobject (FID, FDENTITYID, FNUMBER, FNAME) VALUES (?, ?, ?, ?)";
		// Metadata for the old and new entity. With E+OLD mapped to E_NEW, the command also swaps
		// the number, old_bill to new_bill, and the name, 旧单 to 新单, in the template data.
		DB.update(DBRoute.workflow, entity, new Object[] { "m1", "E+OLD", "old_bill", "旧单" });
		DB.update(DBRoute.workflow, entity, new Object[] { "m2", "E_NEW", "new_bill", "新单" });
		long sub = insert("wf_proctemplate", "name", text("子流程", "Sub"), "processType", "AuditFlow", "data", "{'id':'x'}");
		// The main template's call field holds the sub template's id. After creation it must hold
		// the sub template's model id instead. The single-quoted quoted field checks that bare
		// number text is replaced as well.
		long main = insert("wf_proctemplate", "name", text("采购审批", "Purchase audit"), "processType", "AuditFlow",
				"entityId", "E+OLD", "entityNumber", "old_bill", "data", "{'entity':\"E+OLD\",'number':\"old_bill\","
						+ "'entityName':\"旧单\",'role':\"R+1\",'call':\"" + sub + "\",'quoted':'old_bill'}");
		Map<String, String> entities = Collections.singletonMap("E+OLD", "E_NEW");
		Map<String, String> roles = Collections.singletonMap("R+1", "R2");

		// The result maps each template id to the id of the model created from it.
		Map<Long, Long> models = EngineTestSupport.run(new CreateProcessesByTemplatesCmd("app1", Arrays.asList(main, sub), entities, roles));

		assertEquals(2, models.size());
		DynamicObject model = row("wf_model", "key,name,entraBillId,entraBill,applicationId,category,bpmnxmlid", models.get(main));
		// The model key is built from the template's original entity number, old_bill, not the
		// mapped one.
		assertTrue(model.getString("key").startsWith("Proc_old_bill_audit_"), model.getString("key"));
		assertEquals("采购审批/E_NEW/new_bill/app1", model.getString("name") + "/" + model.getString("entraBillId") + "/"
				+ model.getString("entraBill") + "/" + model.getString("applicationId"));
		DynamicObject category = row("wf_processcategory", "applicationId,processType", model.getLong("category"));
		assertEquals("app1/AuditFlow", category.getString("applicationId") + "/" + category.getString("processType"));
		// Every reference in the copied data is replaced: entity, number, name, role, and the call
		// link to the sub model.
		assertEquals("{'entity':\"E_NEW\",'number':\"new_bill\",'entityName':\"新单\",'role':\"R2\",'call':\""
				+ models.get(sub) + "\",'quoted':'new_bill'}", row("wf_resource", "data", model.getLong("bpmnxmlid")).getString("data"));
	}

	@Test
	void withoutAnEntityMapTemplatesOfEachTypeStillGetTheirRolesAndLinks() {
		DB.update(DBRoute.workflow, "INSERT INTO t_meta_bizapp (FID, FNUMBER) VALUES ('app1', 'scm')", null);
		long sub = insert("wf_proctemplate", "processType", "BizFlow", "data", "{'id':'x'}");
		// No entity map is passed here, yet the role mapping and the call link are still applied.
		// Each template's model goes into a category of its own process type.
		long main = insert("wf_proctemplate", "processType", "AuditFlow", "data", "{'role':\"R1\",'call':\"" + sub + "\"}");

		Map<Long, Long> models = EngineTestSupport.run(new CreateProcessesByTemplatesCmd("app1", Arrays.asList(main, sub), null,
				Collections.singletonMap("R1", "R2")));

		DynamicObject model = row("wf_model", "category,bpmnxmlid", models.get(main));
		assertEquals("{'role':\"R2\",'call':\"" + models.get(sub) + "\"}", row("wf_resource", "data", model.getLong("bpmnxmlid")).getString("data"));
		assertEquals("AuditFlow/BizFlow", row("wf_processcategory", "processType", model.getLong("category")).getString("processType") + "/"
				+ row("wf_processcategory", "processType", row("wf_model", "category", models.get(sub)).getLong("category")).getString("processType"));
		// Template id -1 has no row, so nothing is created and the map is empty.
		assertEquals(Collections.emptyMap(), EngineTestSupport.run(new CreateProcessesByTemplatesCmd("app1", Arrays.asList(-1L), null, null)));
	}

	@Test
	void createsNothingForAnUnknownApp() {
		// No app has id none, so the command creates no model.
		long tpl = insert("wf_proctemplate", "processType", "AuditFlow", "data", "{}");

		assertEquals(Collections.emptyMap(), EngineTestSupport.run(new CreateProcessesByTemplatesCmd("none", Arrays.asList(tpl), null, null)));
	}

	@Test
	void deletesACategoryOnlyWhenConfirmed() {
		// Category tree: top with two children. Only child holds a template, and empty holds none.
		long top = insert("wf_proctplcategory", "parent", 0L);
		long child = insert("wf_proctplcategory", "parent", top);
		long empty = insert("wf_proctplcategory", "parent", top);
		insert("wf_proctemplate", "category", child, "data", "{}");

		// Without confirmation, top is refused because a descendant holds a template. A refusal
		// returns a message; success returns null.
		assertEquals("该分类下存在审批流或业务流流程模板，不允许删除。", EngineTestSupport.run(new DeleteProcTemplateCategoryCmd(top, false)));
		// A category without templates is deleted without confirmation.
		assertNull(EngineTestSupport.run(new DeleteProcTemplateCategoryCmd(empty, false)));
		// Confirmed deletion of top also removes child, after which no category rows remain.
		assertNull(EngineTestSupport.run(new DeleteProcTemplateCategoryCmd(top, true)));
		assertEquals(0, QueryServiceHelper.query("wf_proctplcategory", "id", null).size());
	}

	@Test
	void exportsAPresetScriptPerTemplate(@TempDir Path dir) throws Exception {
		// 3000 characters make the serialized data long enough to be split over several chunks.
		char[] big = new char[3000];
		Arrays.fill(big, 'x');
		long small = insert("wf_proctemplate", "number", "tpl_small", "name", text("小", "Small"), "data", "{}");
		long large = insert("wf_proctemplate", "number", "tpl_large", "name", text("大", "Large"), "data", new String(big));
		ExportProcTemplatePresetSQL export = new ExportProcTemplatePresetSQL("scm", dir.resolve("preset.zip").toString(),
				Arrays.asList(small, large));

		File zip = EngineTestSupport.run(export);

		String script = "kd_" + export.getSQLFileVersion() + "_scm_tpl_large.sql";
		try (ZipFile file = new ZipFile(zip)) {
			assertEquals(dir.resolve("preset.zip").toFile(), zip);
			// The scm.xml manifest lists each template's script under preinsdata.
			assertTrue(read(file, "scm.xml").contains(">preinsdata/kd_" + export.getSQLFileVersion() + "_scm_tpl_small.sql</SqlScript>"));
			assertTrue(read(file, "scm.xml").contains(">preinsdata/" + script + "</SqlScript>"));
			String sql = read(file, "preinsdata/" + script);
			// Each script first deletes its deploy-SQL row, so running it twice replaces the row.
			assertTrue(sql.startsWith("DELETE FROM T_WF_DEPLOYSQL WHERE FID = "), sql);
			// Each insert carries the chunk index as its third value and a base64 chunk as its
			// fourth. The loop records each chunk's length and joins the chunks in the order they
			// appear.
			Matcher chunks = Pattern.compile("VALUES\\(\\d+, \\d+, (\\d+), '([^']*)'\\);").matcher(sql);
			StringBuilder base64 = new StringBuilder();
			Map<Integer, Integer> sizes = new HashMap<>();
			while (chunks.find()) {
				sizes.put(Integer.valueOf(chunks.group(1)), chunks.group(2).length());
				base64.append(chunks.group(2));
			}
			// Chunk 0 is 2000 characters long, so 3000 characters of data must span more than one
			// chunk.
			assertEquals(2000, sizes.get(0).intValue());
			// The joined base64 decodes to a Java-serialized String holding the template as JSON,
			// including its number.
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64.toString())))) {
				assertTrue(((String) in.readObject()).contains("\"number\":\"tpl_large\""));
			}
		}
		// a template that is gone fails the export instead of giving a zip without it
		assertThrows(WFEngineException.class, () -> EngineTestSupport.run(
				new ExportProcTemplatePresetSQL("scm", dir.resolve("gone.zip").toString(), Arrays.asList(small, -1L))));
	}

	/**
	 * Reads a whole entry as UTF-8, sizing the buffer from the entry's recorded size. It loops
	 * because a single read may return fewer bytes than asked.
	 */
	private static String read(ZipFile file, String entry) throws Exception {
		ZipEntry zipEntry = file.getEntry(entry);
		byte[] bytes = new byte[(int) zipEntry.getSize()];
		try (java.io.InputStream in = file.getInputStream(zipEntry)) {
			int n = 0;
			while (n < bytes.length) {
				n += in.read(bytes, n, bytes.length - n);
			}
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
