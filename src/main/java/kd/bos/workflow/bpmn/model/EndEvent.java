package kd.bos.workflow.bpmn.model;

/** An end of a process. */
public class EndEvent extends FlowNode {
}
