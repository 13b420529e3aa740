/*
 * Catches a BusinessException thrown from a controller and returns it as a Result body carrying
 * the exception's own code and message. The error therefore travels in the body's code field.
 */
package com.crm.common;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：业务异常按其自身的码和消息返回
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public Result<Void> handleBusinessException(BusinessException e) {
        return Result.error(e.getCode(), e.getMessage());
    }
}
