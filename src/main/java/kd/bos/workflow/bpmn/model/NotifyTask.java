package kd.bos.workflow.bpmn.model;

/** A node that only sends a notice. */
public class NotifyTask extends FlowNode {
}
