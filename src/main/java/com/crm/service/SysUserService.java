/*
 * Declares user administration: paged search by username and real name, lookup by id, adding,
 * updating, single and batch deletion, and password reset.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.SysUser;

import java.util.List;

/**
 * 用户管理服务
 */
public interface SysUserService {

    IPage<SysUser> getUserPage(int pageNum, int pageSize, String username, String realName);

    SysUser getUserById(String id);

    void addUser(SysUser user);

    void updateUser(SysUser user);

    void deleteUser(String id);

    void deleteUsers(List<String> ids);

    void resetPassword(String id, String newPassword);
}
