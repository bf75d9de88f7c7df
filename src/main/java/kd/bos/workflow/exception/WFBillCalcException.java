/*
 * Marks a bill calculation failure: tags it type "billCalc", attaches the BILL_CALC solution text,
 * and reports that it must not be retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 单据计算异常，不需要重试
 */
public class WFBillCalcException extends WFEngineException {
    private static final long serialVersionUID = 3754921612574048680L;

    public WFBillCalcException(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
        this.type = "billCalc";
        this.solution = Solution.BILL_CALC.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
