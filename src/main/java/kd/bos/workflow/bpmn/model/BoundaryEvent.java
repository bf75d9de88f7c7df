package kd.bos.workflow.bpmn.model;

/**
 * An event attached to a node's border; its flows lead out of the process's normal path.
 */
public class BoundaryEvent extends FlowNode {
}
