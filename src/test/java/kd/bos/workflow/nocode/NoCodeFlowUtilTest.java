/*
 * Checks NoCodeFlowUtil: converting the no-code designer's JSON into the workflow graph and back,
 * evaluating #NOCODE# content and condition expressions through the no-code runtime against a bill
 * or a running process, falling back when the runtime fails or is absent, listing process
 * definitions by process code, and the license check. Each test starts a fresh engine.
 */
package kd.bos.workflow.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.TestRows;

class NoCodeFlowUtilTest {

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
	}

	@Test
	void convertsTheDesignersJsonToTheGraphAndBack() {
		// F2's condition carries the #NOCODE# prefix, and Audit carries its noCode_params as a
		// JSON array.
		JSONObject noCode = JSON.parseObject("{'id':'proc_leave','properties':{'name':'Leave'},"
				+ "'nodes':[{'id':'Start','type':'StartSignalEvent','properties':{}},"
				+ "{'id':'Audit','type':'UserTask','properties':{'name':'Audit','extData':{'noCode_params':[{'number':'days','value':'3'}]}}},"
				+ "{'id':'End','type':'EndNoneEvent','properties':{}}],"
				+ "'flows':[{'id':'F1','source':'Start','target':'Audit','properties':{}},"
				+ "{'id':'F2','source':'Audit','target':'End','properties':{'conditionExpression':'#NOCODE#days = 3'}}]}");
		JSONObject graph = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(noCode);

		// Parsing the converted JSON with BpmnJsonConverter confirms that it forms a valid process
		// model.
		Process process = new BpmnJsonConverter().convertToBpmnModel(graph.toJSONString()).getMainProcess();
		assertEquals("proc_leave", process.getId());
		assertEquals("[{\"number\":\"days\",\"value\":\"3\"}]",
				JSON.toJSONString(process.getFlowElement("Audit", false).getAttributeValue("extData.noCode_params")));
		SequenceFlow f2 = (SequenceFlow) process.getFlowElement("F2", false);
		assertEquals("Audit", f2.getSourceRef());
		assertEquals("End", f2.getTargetRef());

		// The conversion back must reproduce the designer's JSON exactly.
		assertEquals(noCode, NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(graph));
	}

	@Test
	void expressionsAreEvaluatedByTheNoCodeRuntime() {
		long billId = TestRows.insert("wf_testbill", "billno", "B-1", "days", 3);
		// days 3 and 1 make "days > 2" true for the first bill and false for the second.
		long shortBill = TestRows.insert("wf_testbill", "billno", "B-2", "days", 1);
		DynamicObject bill = WfUtils.findBusinessObject(String.valueOf(billId), "wf_testbill");
		BusinessModelVariableScope scope = new BusinessModelVariableScope(String.valueOf(billId), "wf_testbill");

		// {model.billno} is read from the bill in the scope, which gives B-1.
		assertEquals("Bill B-1 is waiting", NoCodeFlowUtil.parseNoCodeContentExpression("#NOCODE#Bill {model.billno} is waiting", scope, false, bill));
		// on the bills' running no-code processes: {proc.x} is the process's variable x, a condition compares the bill's field
		ProcessRuns.deploy(TestRows.model("{'process_id':'p','processType':'NoCodeFlow'}", "start:StartSignalEvent", "audit:UserTask"), "wf_testbill", "submit");
		ProcessRuns.start("wf_testbill", billId, "submit", Collections.singletonMap("reason", "family"));
		ProcessRuns.start("wf_testbill", shortBill, "submit", null);
		long procInstId = ProcessRuns.rows("wf_execution", "id", "businessKey", String.valueOf(billId)).get(0).getLong("id");
		long shortProcInstId = ProcessRuns.rows("wf_execution", "id", "businessKey", String.valueOf(shortBill)).get(0).getLong("id");
		// With an execution as the scope, {proc.reason} reads the process variable set when the
		// process started.
		assertEquals("Bill B-1: family", EngineTestSupport.run(ctx -> NoCodeFlowUtil.parseNoCodeContentExpression(
				"#NOCODE#Bill {model.billno}: {proc.reason}", ctx.getExecutionEntityManager().findById(procInstId), false, bill)));
		assertEquals(Arrays.asList(true, false), EngineTestSupport.run(ctx -> Arrays.asList(
				NoCodeFlowUtil.parseNoCodeConditionExpression("days > 2", ctx.getExecutionEntityManager().findById(procInstId), false),
				NoCodeFlowUtil.parseNoCodeConditionExpression("days > 2", ctx.getExecutionEntityManager().findById(shortProcInstId), false))));
		// the runtime fails on it: the condition is false, the content is its text
		assertFalse(NoCodeFlowUtil.parseNoCodeConditionExpression("#NOCODE#billno", scope, false));
		// Removing the runtime service makes every evaluation take the fallback path: conditions
		// give false, and content gives its text without the #NOCODE# prefix.
		ServiceFactory.register(NoCodeRuntimeService.class, null);
		assertFalse(NoCodeFlowUtil.parseNoCodeConditionExpression("days > 2", scope, false));
		assertEquals("Bill {model.billno}", NoCodeFlowUtil.parseNoCodeContentExpression("#NOCODE#Bill {model.billno}", scope, false, bill));
	}

	@Test
	void processDefinitionsOfACodeAndNoLicense() {
		long first = TestRows.insert("wf_processdefinition", "key", "proc_leave", "name", TestRows.text("请假", "Leave"), "createDate", new Date(1000));
		// Two definitions with the same key, told apart only by id and date.
		long second = TestRows.insert("wf_processdefinition", "key", "proc_leave", "name", TestRows.text("请假2", "Leave 2"), "createDate", new Date(2000));
		TestRows.insert("wf_processdefinition", "key", "proc_other", "name", TestRows.text("其他", "Other"));

		Map<Long, String> definitions = NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode("proc_leave");
		assertEquals(2, definitions.size());
		// The map values are the zh_CN names.
		assertEquals("请假", definitions.get(first));
		assertEquals("请假2", definitions.get(second));
		assertTrue(NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode("none").isEmpty());
		// The fresh test setup grants no no-code license.
		assertFalse(NoCodeFlowUtil.hasNoCodeLicense());
	}
}
