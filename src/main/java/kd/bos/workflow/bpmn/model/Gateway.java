package kd.bos.workflow.bpmn.model;

/** A gateway, where flows split or join. */
public class Gateway extends FlowNode {
}
