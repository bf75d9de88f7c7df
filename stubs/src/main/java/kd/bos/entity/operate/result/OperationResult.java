/* Stand-in for the platform's kd.bos.entity.operate.result.OperationResult: the outcome of a bill
 * operation. */
package kd.bos.entity.operate.result;

public class OperationResult {
}
