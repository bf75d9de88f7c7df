/*
 * Tests BpmnJsonConverter on a graph JSON built from shape() and flow() fragments. The graph holds
 * canvas properties, a start signal event, a user task with expiry settings, and an auto task with
 * a boundary event, followed by an end event and a notify task. The assertions cover process
 * attributes, typed element lookups, nested time-control operation config and flow endpoints
 * resolved to the same element objects. They also cover dotted attribute paths and which nodes lie
 * outside boundaries.
 */
package kd.bos.workflow.bpmn.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;

/** Reads a graph JSON the way the engine's callers then ask it. */
class BpmnJsonConverterTest {

	/**
	 * Builds one child shape and lists the ids it leads to under outgoing. Every fragment ends
	 * with a comma so fragments can be concatenated inside childShapes.
	 */
	private static String shape(String id, String stencil, String props, String... outgoing) {
		StringBuilder out = new StringBuilder();
		for (String o : outgoing) {
			out.append(out.length() == 0 ? "" : ",").append("{'resourceId':'").append(o).append("'}");
		}
		return "{'resourceId':'" + id + "','stencil':{'id':'" + stencil + "'},'properties':{" + props
				+ "},'outgoing':[" + out + "]},";
	}

	/**
	 * A flow names only its target; its source comes from the shape whose outgoing lists the flow
	 * id.
	 */
	private static String flow(String id, String target, String props) {
		return "{'resourceId':'" + id + "','stencil':{'id':'SequenceFlow'},'properties':{" + props
				+ "},'target':{'resourceId':'" + target + "'}},";
	}

	@Test
	void readsElementsFlowsAndNestedSettings() {
		// The path runs Start, SequenceFlow1, UserTask1, SequenceFlow2, AutoTask1, SequenceFlow3,
		// End. AutoTask1 also lists BoundaryEvent1, which leads through SequenceFlow4 to
		// NotifyTask1.
		String graph = "{'resourceId':'canvas','stencil':{'id':'BPMNDiagram'},'properties':{'process_id':'proc_1',"
				+ "'name':'Leave','processType':'AuditFlow','withdrawProcInAuditing':true},'childShapes':["
				+ shape("StartSignalEvent1", "StartSignalEvent", "'extData':{'noCode_params':'p1'}", "SequenceFlow1")
				+ flow("SequenceFlow1", "UserTask1", "")
				+ shape("UserTask1", "UserTask", "'number':'audit1','name':'Audit','entityNumber':'wf_bill',"
						+ "'expireModel':{'expirebtn':true,'timeControls':[{'id':'tc9','controlType':'afterDuration',"
						+ "'timeType':'day','duration':2,'operation':{'operationNumber':'autoAuditExpire',"
						+ "'config':{'autoDecisionWhenMatch':'consent'}}}]}", "SequenceFlow2")
				+ flow("SequenceFlow2", "AutoTask1", "'billRelationshipModel':{'relationType':'queryBotpTargetBills',"
						+ "'targetBillRage':'wf_a,wf_b','plugin':{'value':'my.Plugin'}}")
				+ shape("AutoTask1", "AutoTask", "'entityId':'E1'", "SequenceFlow3", "BoundaryEvent1")
				+ flow("SequenceFlow3", "EndNoneEvent1", "")
				+ shape("EndNoneEvent1", "EndNoneEvent", "")
				+ shape("BoundaryEvent1", "BoundaryEvent", "", "SequenceFlow4")
				+ flow("SequenceFlow4", "NotifyTask1", "")
				+ shape("NotifyTask1", "NotifyTask", "") + "]}";

		BpmnModel model = new BpmnJsonConverter().convertToBpmnModel(graph);
		Process process = model.getMainProcess();
		assertEquals("Leave", process.getName());
		assertEquals("AuditFlow", process.getProcessType());
		assertTrue(process.getWithdrawProcInAuditing());

		UserTask userTask = (UserTask) process.getFlowElement("UserTask1", true);
		assertEquals("audit1", userTask.getNumber());
		assertEquals("UserTask", userTask.getType());
		assertEquals("wf_bill", userTask.getEntityNumber());
		TimeControl tc = userTask.getExpireModel().getTimeControls().get(0);
		assertTrue(userTask.getExpireModel().isExpirebtn());
		assertEquals(2, tc.getDuration());
		assertEquals("autoAuditExpire", tc.getOperation().getOperationNumber());
		// The operation config comes back as a JSON string, so it is parsed to read its field.
		assertEquals("consent", JSON.parseObject(tc.getOperation().getConfig()).getString("autoDecisionWhenMatch"));

		AutoTask autoTask = (AutoTask) model.getFlowElement("AutoTask1");
		assertEquals("E1", autoTask.getEntityId());
		// AutoTask1's single incoming flow is SequenceFlow2, whose source is known only because
		// UserTask1 lists it under outgoing.
		SequenceFlow incoming = autoTask.getIncomingFlows().get(0);
		assertEquals("UserTask1", incoming.getSourceRef());
		assertSame(userTask, incoming.getSourceFlowElement());
		assertSame(autoTask, incoming.getTargetFlowElement());
		assertEquals("queryBotpTargetBills", incoming.getBillRelationshipModel().getRelationType());
		assertEquals("wf_a,wf_b", incoming.getBillRelationshipModel().getTargetBillRage());
		assertEquals("my.Plugin", JSON.parseObject(incoming.getBillRelationshipModel().getPlugin()).getString("value"));
		// AutoTask1 lists two outgoing ids, but only SequenceFlow3 is a flow, so BoundaryEvent1 is
		// not counted.
		assertEquals(1, autoTask.getOutgoingFlows().size());

		// A dotted path walks the nested properties, and a missing segment yields null instead of
		// an error.
		assertEquals("p1", model.getFlowElement("StartSignalEvent1").getAttributeValue("extData.noCode_params"));
		assertNull(model.getFlowElement("StartSignalEvent1").getAttributeValue("extData.missing.x"));

		// the node reached only through the boundary event lies inside its boundary
		assertEquals(1, process.findFlowElementsOfType(BoundaryEvent.class, false).size());
		// NotifyTask1, reached only through the boundary event, and BoundaryEvent1 itself are left
		// out of the non-boundary nodes.
		assertEquals(new HashSet<>(Arrays.asList("StartSignalEvent1", "UserTask1", "AutoTask1", "EndNoneEvent1")),
				process.getNonBoundaryNodes());
	}
}
