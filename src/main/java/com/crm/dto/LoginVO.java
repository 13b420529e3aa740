/*
 * Result of a successful login: the issued token plus the user's id, names and avatar.
 */
package com.crm.dto;

import lombok.Data;

/**
 * 登录结果
 */
@Data
public class LoginVO {

    private String token;
    private String userId;
    private String username;
    private String realName;
    private String avatar;
}
