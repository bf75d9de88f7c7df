/*
 * Wraps a business failure with its cause, tags it type "business" with the BIZ solution text, and
 * reports that it must not be retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFBizException extends WFEngineException {

    private static final long serialVersionUID = 3031460542939107839L;

    public WFBizException(Throwable throwable, ErrorCode errorCode, Object... args) {
        super(throwable, errorCode, args);
        this.type = "business";
        this.solution = Solution.BIZ.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }

}
