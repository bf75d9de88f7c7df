package kd.bos.workflow.engine.impl.cmd.task.withdraw;

/**
 * What a withdraw gives back; the withdraw commands here give none (null).
 */
public class WithdrawResult {
}
