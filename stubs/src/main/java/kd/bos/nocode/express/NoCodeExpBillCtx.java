/* Stands in for the platform's kd.bos.nocode.express.NoCodeExpBillCtx: what the no-code runtime
 * evaluates an expression on, given by its caller. */
package kd.bos.nocode.express;

public interface NoCodeExpBillCtx {

    /** The value of a variable of the expression. */
    Object getVarValue(String expression);

    String getExpression();

    Object getPkId();

    String getEntityNumber();
}
