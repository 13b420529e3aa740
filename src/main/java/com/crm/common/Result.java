/*
 * Uniform response envelope built through static factories. The success variants set code 200 and
 * a fixed message. The error variants set only a code and a message, so data stays null.
 */
package com.crm.common;

import lombok.Data;

/**
 * 统一接口返回结构：code 为 200 表示成功
 */
@Data
public class Result<T> {

    private int code;
    private String message;
    private T data;

    /**
     * Success with no payload, so data is null.
     */
    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMessage("操作成功");
        result.setData(data);
        return result;
    }

    /**
     * Defaults the code to 500, the same default as BusinessException's single-argument
     * constructor.
     */
    public static <T> Result<T> error(String message) {
        return error(500, message);
    }

    public static <T> Result<T> error(int code, String message) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
