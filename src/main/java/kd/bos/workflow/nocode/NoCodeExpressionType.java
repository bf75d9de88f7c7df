/*
 * Chooses whether a no-code expression is evaluated as text content or as a condition.
 */
package kd.bos.workflow.nocode;

public enum NoCodeExpressionType {
    CONTENTEXPRESSION, CONDITIONEXPRESSION
}
