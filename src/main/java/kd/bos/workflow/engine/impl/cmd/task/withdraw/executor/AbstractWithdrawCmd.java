/*
 * Runs a withdraw as a fixed sequence of steps: initData, then every validator from getValidate in
 * list order, then withdraw, with the context's dispatcher sent "initData", "validate" and
 * "withdrawOver" after the matching step. Subclasses override the three hooks. The defaults do
 * nothing, return no validators and return null. Any exception is logged and rethrown as a
 * KDException. The approved, abandon and sub-process id fields are plain state that callers can
 * set and read through the accessors.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class AbstractWithdrawCmd implements Command<Void> {
	
	protected static Log logger = LogFactory.getLog(AbstractWithdrawCmd.class);
	private boolean approved;
	/**
	 * Starts as an empty list, so getSubProcInstIds returns a usable list unless the setter is
	 * given null.
	 */
	private List<Long> subProcInstIds = new ArrayList<Long>();
	private boolean abandonProc;
	
	/**
	 * 撤回的上下文
	 */
	public WithdrawContext withdrawContext = new WithdrawContext();

	/**
	 * 执行数据的初始化
	 * @param commandContext
	 */
	public void initData(CommandContext commandContext){}
	
	/**
	 * 执行处理
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		try {
			logger.info("执行数据初始化");
			initData(commandContext);
			// Dispatched only after initData, so handlers see the context the subclass has filled
			// in.
			withdrawContext.getDispatcher().dispatch("initData", withdrawContext, null);
			logger.info("执行校验");
			List<IWithdrawValidate> validates = getValidate(commandContext);
			// The first failing validator throws and the later ones never run. The KDException
			// built here carries an error code, so the catch block rethrows it unchanged.
			for(IWithdrawValidate validate: validates){
				WithdrawValidateRet ret = validate.validate(commandContext);
				if(!ret.isSuccess()){
					throw new KDException(WFErrorCode.canNotWithdraw(), ret.getErrorInfo());
				}
			}
			withdrawContext.getDispatcher().dispatch("validate", withdrawContext, null);
			logger.info("执行撤回");
			withdraw(commandContext);
			withdrawContext.getDispatcher().dispatch("withdrawOver", withdrawContext, null);
			return null;
		} catch (Exception e) {
			logger.info("AbstractWithdrawCmd \r\n" + WfUtils.getExceptionStacktrace(e));
			// A KDException that already has an error code passes through as it is. Anything else,
			// including a KDException without a code, is wrapped as canNotWithdraw and keeps only
			// the original message.
			if(e instanceof KDException && ((KDException)e).getErrorCode() != null){
				throw e;
			}else{
				throw new KDException(WFErrorCode.canNotWithdraw(), e.getMessage());
			}
		}
	}
	
	/**
	 * 获取执行校验控制器
	 * @param commandContext
	 * @return
	 */
	public List<IWithdrawValidate> getValidate(CommandContext commandContext){
		// With no validators, execute goes straight from initData to withdraw.
		return Collections.emptyList();
	}
	
	/**
	 * 撤回的处理
	 * @param commandContext
	 * @return
	 */
	public WithdrawResult withdraw(CommandContext commandContext){
		// execute ignores this return value and always returns null.
		return null;
	}
	
	public void setAbandonProc(boolean abandonProc) {
		this.abandonProc = abandonProc;
	}
	
	public void setApproved(boolean approved) {
		this.approved = approved;
	}
	
	public void setSubProcInstIds(List<Long> subProcInstIds) {
		this.subProcInstIds = subProcInstIds;
	}
	 
	public boolean isAbandonProc() {
		return abandonProc;
	}
	 
	public boolean isApproved() {
		return approved;
	}
	
	public List<Long> getSubProcInstIds() {
		return subProcInstIds;
	}
	
}
