/* Stand-in for the platform's kd.bos.entity.api.ApiResult: what an OpenAPI service answers, a
 * success with its data, or a failure with its message (and the error code of an exception). */
package kd.bos.entity.api;

import kd.bos.exception.KDException;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.message = message;
        return result;
    }

    public static ApiResult ex(Exception e) {
        ApiResult result = fail(e.getMessage());
        if (e instanceof KDException && ((KDException) e).getErrorCode() != null) {
            result.errorCode = ((KDException) e).getErrorCode().getCode();
        }
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
