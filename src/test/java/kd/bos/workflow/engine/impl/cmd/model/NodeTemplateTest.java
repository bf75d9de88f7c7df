/*
 * Tests node-template handling against a freshly started engine seeded with three UserTask
 * templates, two enabled and one disabled. SwitchNodeTemplateEnableCmd switches enablement,
 * UpdateNodeTemplateInfoCmd renames, and NodeTemplateUtil reads templates, extension attributes
 * and plugins. The tests check both the table columns and the template data cached per stencil
 * type. Several assertions rely on the cache staying stale after a direct SQL update until
 * removeNodeTemplateExpend clears it.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateExtAttrEntity;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.testing.EngineTestSupport;

class NodeTemplateTest {

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		// Clears cached template data before seeding, so that lists read later come from the rows
		// inserted below and not from data cached earlier.
		NodeTemplateUtil.removeNodeTemplateExpend();
		// tpl_sign is the only row with developmentType custom, and it is the only one the rename
		// tests can change. Its propsDefinition in single-quoted JSON supplies the attributes and
		// listener plugin that are read back later.
		insert("wf_nodetemplate", "number", "tpl_sign", "name", text("会签", "Sign"), "stencilType", "UserTask", "enable", "1",
				"developmentType", "custom", "propsDefinition",
				"{'attributes':[{'key':'signers'}],'plugins':{'listeners':[{'className':'a.SignPlugin'}]}}");
		insert("wf_nodetemplate", "number", "tpl_remind", "name", text("提醒", "Remind"), "stencilType", "UserTask", "enable", "1",
				"propsDefinition", "{'attributes':[{'key':'days'}],'plugins':{'listeners':[{'className':'a.RemindPlugin'}]}}");
		// Disabled with enable "0", so it stays out of the template lists until the switch command
		// enables it.
		insert("wf_nodetemplate", "number", "tpl_off", "name", text("停用", "Off"), "stencilType", "UserTask", "enable", "0",
				"propsDefinition", "{}");
	}

	/**
	 * Reads the UserTask templates inside a command context and keeps only their numbers. The
	 * tests expect them in ascending number order, for example tpl_off, tpl_remind, tpl_sign.
	 */
	private static List<String> userTaskTemplates() {
		List<NodeTemplate> templates = EngineTestSupport.run(ctx -> NodeTemplateUtil.getExtendNodeTemplateBystencilType("UserTask", ctx));
		return templates.stream().map(NodeTemplate::getNumber).collect(Collectors.toList());
	}

	/**
	 * The column name is joined into the SQL text, so only fixed column names may be passed. The
	 * result is null when no row has the number.
	 */
	private static String column(String column, String number) {
		return DB.query(DBRoute.workflow, "SELECT " + column + " FROM t_wf_nodetemplate WHERE FNUMBER = ?", new Object[] { number },
				rs -> rs.next() ? rs.getString(1) : null);
	}

	@Test
	void switchingEnablesLogsAndDropsTheCachedTemplates() {
		// This first read also fills the UserTask cache with the two enabled templates.
		assertEquals(Arrays.asList("tpl_remind", "tpl_sign"), userTaskTemplates());

		// tpl_none has no row, yet the command still reports success, so unknown numbers in the
		// list do not fail the switch.
		assertEquals("启用成功。", EngineTestSupport.run(new SwitchNodeTemplateEnableCmd(Arrays.asList("tpl_off", "tpl_none"), true)));

		assertEquals("1", column("FENABLE", "tpl_off"));
		// No filter is given, so this reads the first log row. Here it is the tpl_off entry with
		// operation abled.
		DynamicObject log = QueryServiceHelper.queryOne("wf_nodetemplatelog", "number,operation", null);
		assertEquals("tpl_off/abled", log.getString("number") + "/" + log.getString("operation"));
		// Switching removes the cached UserTask data, so the next read reloads it from the table
		// and now includes tpl_off.
		assertNull(WfCacheHelper.getNodeTemplateExpendData("UserTask"));
		assertEquals(Arrays.asList("tpl_off", "tpl_remind", "tpl_sign"), userTaskTemplates());
	}

	@Test
	void aFailedSwitchReturnsItsReason() {
		// Without the log table the log write fails. The command then returns a failure message
		// that starts with the expected prefix instead of throwing.
		DB.execute(DBRoute.workflow, "DROP TABLE t_wf_nodetemplatelog");

		String result = EngineTestSupport.run(new SwitchNodeTemplateEnableCmd(Collections.singletonList("tpl_sign"), false));

		assertTrue(result.startsWith("禁用失败，原因:"), result);
	}

	@Test
	void renamesADevelopedTemplate() {
		EngineTestSupport.run(new UpdateNodeTemplateInfoCmd("tpl_sign", Collections.singletonMap("nodeTemplateName", text("联签", "Joint sign"))));

		// The English name lands in the t_wf_nodetemplate_L row for en_US, while FNAME in the main
		// table takes the Chinese value.
		assertEquals("Joint sign", DB.query(DBRoute.workflow, "SELECT l.FNAME FROM t_wf_nodetemplate_L l JOIN t_wf_nodetemplate t ON t.FID = l.FID"
				+ " WHERE t.FNUMBER = 'tpl_sign' AND l.FLOCALEID = 'en_US'", rs -> rs.next() ? rs.getString(1) : null));
		assertEquals("联签", column("FNAME", "tpl_sign"));
	}

	@Test
	void renamingRefusesBadInput() {
		// Each case below must throw KDBizException. They cover an empty number, a plain String
		// name where a multilingual value is required, an unknown number, and a template that is
		// not custom-developed.
		Map<String, Object> name = Collections.singletonMap("nodeTemplateName", text("联签", "Joint sign"));
		assertEquals("节点编码不能为空。", rename("", name));
		assertEquals("节点名称应为多语言值。", rename("tpl_sign", Collections.singletonMap("nodeTemplateName", "联签")));
		assertEquals("未查询到节点编码为tpl_none的节点模板。", rename("tpl_none", name));
		assertEquals("节点编码为tpl_remind的节点模板不可修改。", rename("tpl_remind", name));
		// The refused rename leaves tpl_remind's stored name unchanged.
		assertEquals("提醒", column("FNAME", "tpl_remind"));
	}

	/**
	 * Returns the message of the expected KDBizException; the assertion fails if the command does
	 * not throw.
	 */
	private static String rename(String number, Map<String, Object> info) {
		return assertThrows(KDBizException.class, () -> EngineTestSupport.run(new UpdateNodeTemplateInfoCmd(number, info))).getMessage();
	}

	@Test
	void templatesAreCachedWithTheirAttributesAndPlugins() {
		// outside a command the templates come through the workflow service
		assertEquals(2, NodeTemplateUtil.getExtendNodeTemplateBystencilType("UserTask", null).size());
		// The direct SQL skips the cache, so the read that follows still lists tpl_remind.
		DB.execute(DBRoute.workflow, "UPDATE t_wf_nodetemplate SET FENABLE = '0' WHERE FNUMBER = 'tpl_remind'");
		assertEquals(Arrays.asList("tpl_remind", "tpl_sign"), userTaskTemplates());

		// Both maps are keyed by template number. The attribute map holds each template's
		// attributes array, for example [{"key":"days"}] for tpl_remind.
		NodeTemplateExtAttrEntity attrs = EngineTestSupport.run(ctx -> NodeTemplateUtil.getExtAttrDatas("UserTask", ctx));
		assertEquals("[{\"key\":\"days\"}]", attrs.getExtAttrMap().get("tpl_remind").toJSONString());
		assertEquals("会签", attrs.getExtNameMap().get("tpl_sign"));

		// The Audit task enables the tpl_sign group and disables the tpl_remind group. Only the
		// listener plugin of the enabled group, a.SignPlugin, comes back.
		FlowElement task = new BpmnJsonConverter().convertToBpmnModel(model("{}",
				"Audit:UserTask:{'extAttrGroup':{'tpl_sign':{'groupEnable':true},'tpl_remind':{'groupEnable':false}}}"))
				.getMainProcess().getFlowElement("Audit", true);
		List<?> plugins = EngineTestSupport.run(ctx -> NodeTemplateUtil.getExtPluginsByType(task, "UserTask", "listeners"));
		assertEquals("[{\"className\":\"a.SignPlugin\"}]", plugins.toString());

		// Once the cache is cleared, the reload reads the updated enable flag and drops
		// tpl_remind.
		NodeTemplateUtil.removeNodeTemplateExpend();
		assertEquals(Collections.singletonList("tpl_sign"), userTaskTemplates());
	}
}
