/* Stands in for the no-code runtime's expression service (kd.bos.nocode.NoCodeRuntimeService), as
 * the host example registers it with kd.bos.service.ServiceFactory. It evaluates the forms that
 * its callers ask for on the bill that the NoCodeExpBillCtx gives: a content's {model.x} is the
 * bill's x, and a condition "x op v" (op one of =, >, <) compares the bill's x with v, as numbers
 * where both are numbers. */
package kd.bos.nocode;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.nocode.express.NoCodeExpBillCtx;

public class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {
    private static final Pattern MODEL_VAR = Pattern.compile("\\{model\\.(.+?)\\}");
    private static final Pattern CONDITION = Pattern.compile("\\s*(.+?)\\s*([=<>])\\s*(.*?)\\s*");

    @Override
    public Object getNotifyExpression(NoCodeExpBillCtx ctx) {
        Matcher m = MODEL_VAR.matcher(ctx.getExpression());
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(text, Matcher.quoteReplacement(String.valueOf(ctx.getVarValue(m.group(1)))));
        }
        return m.appendTail(text).toString();
    }

    @Override
    public Object getConditionExpressionValue(NoCodeExpBillCtx ctx) {
        Matcher m = CONDITION.matcher(ctx.getExpression());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a condition: " + ctx.getExpression());
        }
        String left = String.valueOf(ctx.getVarValue(m.group(1)));
        String right = m.group(3);
        int compared;
        try {
            compared = new BigDecimal(left).compareTo(new BigDecimal(right));
        } catch (NumberFormatException e) {
            compared = left.compareTo(right);
        }
        switch (m.group(2)) {
            case ">":
                return compared > 0;
            case "<":
                return compared < 0;
            default:
                return compared == 0;
        }
    }

    @Override
    public Object getExpressionValue(NoCodeExpBillCtx ctx) {
        return ctx.getVarValue(ctx.getExpression());
    }
}
