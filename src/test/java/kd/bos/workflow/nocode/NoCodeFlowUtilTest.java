package kd.bos.workflow.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpBillCtx;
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

	/** The no-code runtime of the test: {model.x} gives the bill's x; a condition "x = v" compares them. */
	static class Runtime implements NoCodeRuntimeService {
		@Override
		public Object getNotifyExpression(NoCodeExpBillCtx ctx) {
			Matcher m = Pattern.compile("\\{model\\.(.+?)\\}").matcher(ctx.getExpression());
			StringBuffer text = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(text, String.valueOf(ctx.getVarValue(m.group(1))));
			}
			return m.appendTail(text).toString();
		}

		@Override
		public Object getConditionExpressionValue(NoCodeExpBillCtx ctx) {
			String[] sides = ctx.getExpression().split("=");
			if (sides.length != 2) {
				throw new IllegalArgumentException("not a condition: " + ctx.getExpression());
			}
			return String.valueOf(ctx.getVarValue(sides[0].trim())).equals(sides[1].trim());
		}

		@Override
		public Object getExpressionValue(NoCodeExpBillCtx ctx) {
			return ctx.getVarValue(ctx.getExpression());
		}
	}

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
	}

	@AfterEach
	void unregister() {
		ServiceFactory.register(NoCodeRuntimeService.class, null);
	}

	@Test
	void convertsTheDesignersJsonToTheGraphAndBack() {
		JSONObject noCode = JSON.parseObject("{'id':'proc_leave','properties':{'name':'Leave'},"
				+ "'nodes':[{'id':'Start','type':'StartSignalEvent','properties':{}},"
				+ "{'id':'Audit','type':'UserTask','properties':{'name':'Audit','extData':{'noCode_params':[{'number':'days','value':'3'}]}}},"
				+ "{'id':'End','type':'EndNoneEvent','properties':{}}],"
				+ "'flows':[{'id':'F1','source':'Start','target':'Audit','properties':{}},"
				+ "{'id':'F2','source':'Audit','target':'End','properties':{'conditionExpression':'#NOCODE#days = 3'}}]}");
		JSONObject graph = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(noCode);

		Process process = new BpmnJsonConverter().convertToBpmnModel(graph.toJSONString()).getMainProcess();
		assertEquals("proc_leave", process.getId());
		assertEquals("[{\"number\":\"days\",\"value\":\"3\"}]",
				JSON.toJSONString(process.getFlowElement("Audit", false).getAttributeValue("extData.noCode_params")));
		SequenceFlow f2 = (SequenceFlow) process.getFlowElement("F2", false);
		assertEquals("Audit", f2.getSourceRef());
		assertEquals("End", f2.getTargetRef());

		assertEquals(noCode, NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(graph));
	}

	@Test
	void expressionsAreEvaluatedByTheNoCodeRuntime() {
		long billId = TestRows.insert("wf_testbill", "billno", "B-1");
		DynamicObject bill = WfUtils.findBusinessObject(String.valueOf(billId), "wf_testbill");
		BusinessModelVariableScope scope = new BusinessModelVariableScope(String.valueOf(billId), "wf_testbill");
		ServiceFactory.register(NoCodeRuntimeService.class, new Runtime());

		assertEquals("Bill B-1 is waiting", NoCodeFlowUtil.parseNoCodeContentExpression("#NOCODE#Bill {model.billno} is waiting", scope, false, bill));
		assertTrue(NoCodeFlowUtil.parseNoCodeConditionExpression("#NOCODE#billno = B-1", scope, false));
		assertFalse(NoCodeFlowUtil.parseNoCodeConditionExpression("#NOCODE#billno = B-2", scope, false));
		// {proc.x}: the variable x of the process
		ProcessRuns.deploy(TestRows.model("{'process_id':'p','processType':'NoCodeFlow'}", "start:StartSignalEvent", "audit:UserTask"), "wf_testbill", "submit");
		ProcessRuns.start("wf_testbill", billId, "submit", Collections.singletonMap("reason", "family"));
		long procInstId = ProcessRuns.rows("wf_execution", "id", "businessKey", String.valueOf(billId)).get(0).getLong("id");
		assertEquals("Bill B-1: family", EngineTestSupport.run(ctx -> NoCodeFlowUtil.parseNoCodeContentExpression(
				"#NOCODE#Bill {model.billno}: {proc.reason}", ctx.getExecutionEntityManager().findById(procInstId), false, bill)));
		// the runtime fails on it: the condition is false, the content is its text
		assertFalse(NoCodeFlowUtil.parseNoCodeConditionExpression("#NOCODE#billno", scope, false));
		ServiceFactory.register(NoCodeRuntimeService.class, null);
		assertFalse(NoCodeFlowUtil.parseNoCodeConditionExpression("#NOCODE#billno = B-1", scope, false));
		assertEquals("Bill {model.billno}", NoCodeFlowUtil.parseNoCodeContentExpression("#NOCODE#Bill {model.billno}", scope, false, bill));
	}

	@Test
	void processDefinitionsOfACodeAndNoLicense() {
		long first = TestRows.insert("wf_processdefinition", "key", "proc_leave", "name", TestRows.text("请假", "Leave"), "createDate", new Date(1000));
		long second = TestRows.insert("wf_processdefinition", "key", "proc_leave", "name", TestRows.text("请假2", "Leave 2"), "createDate", new Date(2000));
		TestRows.insert("wf_processdefinition", "key", "proc_other", "name", TestRows.text("其他", "Other"));

		Map<Long, String> definitions = NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode("proc_leave");
		assertEquals(2, definitions.size());
		assertEquals("请假", definitions.get(first));
		assertEquals("请假2", definitions.get(second));
		assertTrue(NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode("none").isEmpty());
		assertFalse(NoCodeFlowUtil.hasNoCodeLicense());
	}
}
