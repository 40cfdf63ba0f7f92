package com.company.sdk.webcustomconfig.listener;

/**
 * Callback for sending error reports to the server. The implementation decides how they are sent.
 */
public interface WriteErrorLogListener {
    /**
     * 用于写入错误日志到服务器
     * @param errorType 错误类型
     * @param errorContent 上报错误内容
     * @param referUrl 使用的refer url
     * @param requestUrl 请求资源url
     * @param exceptionTruck 发生错误的堆栈信息
     */
    void writeErrorLogToServer(String errorType, String errorContent,String referUrl, String requestUrl, String exceptionTruck);
}
