package com.melteno.shandianxia.toolkit;

/**
 * 同步动作的处理结果: whether it succeeded and the text answered to the page (ActionProcessResult's
 * synchronous counterpart).
 */
public class ActionProcessResult_sync {

    private boolean success = false;
    private String result;

    public ActionProcessResult_sync(boolean success, String result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
