/* Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs a bill
 * operation. An operation is what the host (or a test) registered under its entity and operation
 * key, run once per bill; a bill it throws on gets an error (level Error) with the exception's
 * message, the others count as done. An operation nobody registered fails on every bill. */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationServiceHelper {
    private static final Map<String, BiConsumer<Object, OperateOption>> OPERATIONS = new ConcurrentHashMap<>();

    private OperationServiceHelper() {
    }

    /** Registers the operation, called with each bill's pk and the options (null removes it). */
    public static void register(String entityNumber, String operationKey, BiConsumer<Object, OperateOption> operation) {
        if (operation == null) {
            OPERATIONS.remove(entityNumber + "/" + operationKey);
        } else {
            OPERATIONS.put(entityNumber + "/" + operationKey, operation);
        }
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        BiConsumer<Object, OperateOption> operation = OPERATIONS.get(entityNumber + "/" + operationKey);
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            try {
                if (operation == null) {
                    throw new IllegalStateException(String.format("no operation %s of %s", operationKey, entityNumber));
                }
                operation.accept(pk, option);
                result.getSuccessPkIds().add(pk);
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(String.valueOf(pk), e.getMessage(), ErrorLevel.Error));
            }
        }
        result.setMessage(String.format("%s: %d of %d done", operationKey, result.getSuccessPkIds().size(), pks.length));
        return result;
    }
}
