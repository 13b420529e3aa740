/*
 * Plain Lombok data holder for an old and new password string.
 */
package com.crm.dto;

import lombok.Data;

@Data
public class ChangePasswordDTO {
    private String oldPassword;
    private String newPassword;
}
