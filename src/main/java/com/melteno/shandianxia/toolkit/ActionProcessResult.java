/*
 * Carries two mutable flags, a success result and a continue flag. Both are set together in the
 * constructor and can be read or changed one at a time.
 */
package com.melteno.shandianxia.toolkit;

public class ActionProcessResult {

    private boolean success = false;
    private boolean isContinue = true;
    
    
    public ActionProcessResult(boolean success, boolean isContinue) {
        this.success = success;
        this.isContinue = isContinue;
    }

    
    
    public boolean isContinue() {
        return isContinue;
    }



    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }



    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    
}
