/*
 * An unchecked exception whose message and numeric code are both meant for the caller. When only a
 * message is given, the code is 500.
 */
package com.crm.common;

import lombok.Getter;

/**
 * 业务异常：消息直接返回给用户
 */
@Getter
public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(String message) {
        this(500, message);
    }

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }
}
