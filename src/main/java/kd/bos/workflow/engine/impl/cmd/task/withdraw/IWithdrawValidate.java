package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A check a withdraw command runs before it withdraws; a failed result stops the command with its
 * message.
 */
public interface IWithdrawValidate {

	/**
	 * Gives the result the withdraw command reads to decide whether to go on.
	 */
	WithdrawValidateRet validate(CommandContext commandContext);
}
