/*
 * Login request body. The fields for both login types sit side by side, and type tells which set a
 * request uses.
 */
package com.crm.dto;

import lombok.Data;

/**
 * 登录请求 DTO
 */
@Data
public class LoginDTO {

    /** 登录方式：password / phone */
    private String type;
    private String username;
    private String password;
    private String captchaKey;
    private String captchaCode;
    private String phone;
    private String smsCode;
}
