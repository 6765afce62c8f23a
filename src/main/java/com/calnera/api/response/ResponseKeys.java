package com.calnera.api.response;

/**
 * 定义API返回结果公用的一些KEY的接口
 */
public interface ResponseKeys {
    /**
     * These are the attribute and element names the response parser matches on, compared ignoring
     * case.
     */
    static final String resultKey = "result";//结果主KEY
    static final String messageKey = "msg";// 错误信息KEY
    static final String statusKey = "status";//API是否成功调用
    static final String expiresKey = "expires";//过期时间
    static final String backgroundKey = "background";//background 标志
    static final String codeKey = "code";//错误码
}
