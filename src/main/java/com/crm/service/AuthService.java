/*
 * Declares authentication and current-user operations: login from a LoginDTO, face and OAuth
 * logins each yielding a LoginVO, SMS code sending, lookup of a user's info, menus, roles and
 * permissions by user id, logout and validity checks on a token, and profile and password changes.
 */
package com.crm.service;

import com.crm.dto.ChangePasswordDTO;
import com.crm.dto.LoginDTO;
import com.crm.dto.LoginVO;
import com.crm.entity.SysMenu;
import com.crm.entity.SysUser;

import java.util.List;

public interface AuthService {

    LoginVO login(LoginDTO loginDTO);

    String sendSmsCode(String phone);

    LoginVO faceLogin(String username, String faceImage);

    LoginVO oauthLogin(String type, String username, String code);

    SysUser getCurrentUserInfo(String userId);

    List<SysMenu> getCurrentUserMenus(String userId);

    List<String> getCurrentUserRoles(String userId);

    List<String> getCurrentUserPerms(String userId);

    void logout(String token);

    boolean isTokenValid(String token);

    void updateProfile(String userId, SysUser updateUser);

    void changePassword(String userId, ChangePasswordDTO dto);
}
