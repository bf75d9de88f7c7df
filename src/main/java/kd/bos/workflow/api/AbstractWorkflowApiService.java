package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * A workflow API that the platform's OpenAPI gateway calls with the request's parameters.
 */
public abstract class AbstractWorkflowApiService {
	private static final Log log = LogFactory.getLog(AbstractWorkflowApiService.class);

	public abstract ApiResult doCustomService(Map<String, Object> params);

	/** Fails when the engine is not running; logs the call. */
	protected void assertInServiceAndLog(String apiName, Map<String, Object> params) {
		if (!ProcessEngines.isInitialized()) {
			// Checked before logging, so calls while the engine is down are not logged.
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		// The parameters are logged in full.
		log.info(String.format("workflow api %s called with %s", apiName, params));
	}

	/** The id of the user with that number, or null. */
	protected Long getUserIdByNumber(String userNumber) {
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] { new QFilter("number", "=", userNumber) });
		return user == null ? null : user.getLong("id");
	}

	/**
	 * Calls a method of a workflow service by its BOS service name, the name of its interface
	 * ("IWorkflowService" is the service WorkflowService), with the given arguments.
	 */
	protected Object invokeBOSService(String serviceName, String methodName, Object... args) {
		// Drops the first character: "IWorkflowService" becomes "WorkflowService". An empty name
		// throws StringIndexOutOfBoundsException.
		return WfUtils.invokeMethod(ServiceFactory.getService(serviceName.substring(1)), methodName, args);
	}
}
