// Stand-in for the host platform's operation result (not rebuilt).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The errors of the rows the operation refused. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** The errors and validation messages (the stand-in has errors only). */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public static OperationResult fail(String message) {
        OperationResult r = new OperationResult();
        r.setSuccess(false);
        r.setMessage(message);
        return r;
    }
}
