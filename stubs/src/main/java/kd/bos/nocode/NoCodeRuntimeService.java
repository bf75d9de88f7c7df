/* Stands in for the platform's kd.bos.nocode.NoCodeRuntimeService: the no-code runtime's
 * expression service, reached through kd.bos.service.ServiceFactory (what a host or test
 * registered there). */
package kd.bos.nocode;

import kd.bos.nocode.express.NoCodeExpBillCtx;

public interface NoCodeRuntimeService {

    /** The text of a notification's content expression on the bill. */
    Object getNotifyExpression(NoCodeExpBillCtx ctx);

    /** The value (a Boolean) of a condition expression on the bill. */
    Object getConditionExpressionValue(NoCodeExpBillCtx ctx);

    /** The value of an expression on the bill. */
    Object getExpressionValue(NoCodeExpBillCtx ctx);
}
