package kd.bos.workflow.bpmn.model;

/** The start of a process. */
public class StartEvent extends FlowNode {
}
