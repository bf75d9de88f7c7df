/*
 * Business exception from an operation that can carry its OperationResult and decides retry from a
 * wrapped KDBizException's code. A code matching any whitelisted prefix retries; other non-empty
 * codes do not; a missing cause or empty code defers to the parent, which returns false.
 */
package kd.bos.workflow.exception;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class WFBizOperationException extends WFBizException {

    private OperationResult operationResult;

    public WFBizOperationException(Throwable throwable, ErrorCode errorCode, Object... args) {
        super(throwable, errorCode, args);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public boolean needsRetry() {
        if (this.getCause() != null && this.getCause() instanceof KDBizException) {
            ErrorCode errorCode = ((KDBizException) this.getCause()).getErrorCode();
            if (errorCode != null && !WfUtils.isEmpty(errorCode.getCode())) {

                Set<String> whiteCodes = getWhileListCodes();
                // Prefix match: "writeback_datamutex_01" matches only the "writeback_datamutex"
                // entry, since "datamutex" is not its prefix.
                return whiteCodes.stream().anyMatch(p -> errorCode.getCode().startsWith(p));

            } else {
                return super.needsRetry();
            }
        } else {
            return super.needsRetry();
        }
    }

    /**
     * Rebuilt on every needsRetry call, so the configured comma-separated codes are read afresh
     * each time.
     */
    private Set<String> getWhileListCodes() {
        Set<String> set = new HashSet<>();
        set.add("datamutex"); // 数据锁，直接重试
        set.add("writeback_datamutex");

        // 添加用户配置的错误码
        String codes = WfConfigurationUtil.getRetryErrorCodes();
        if (WfUtils.isNotEmpty(codes)) {
            set.addAll(WfUtils.stringToStringCollection(codes, ","));
        }
        return set;
    }
}
