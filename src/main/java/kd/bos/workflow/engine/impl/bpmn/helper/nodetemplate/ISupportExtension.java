package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

/**
 * Marks the model elements that node templates can extend.
 */
public interface ISupportExtension {
}
