/*
 * Manages system users and their role links through two mappers, encoding every stored password
 * with the injected PasswordEncoder. Adding and updating both finish by calling saveUserRoles,
 * which replaces the user's role rows, and these methods are transactional so the user write and
 * the role writes commit or roll back together. Lookups by id throw BusinessException when no row
 * exists.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.SysUser;
import com.crm.entity.SysUserRole;
import com.crm.mapper.SysUserMapper;
import com.crm.mapper.SysUserRoleMapper;
import com.crm.service.SysUserService;

import java.util.List;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SysUserServiceImpl implements SysUserService {

    private final SysUserMapper userMapper;
    private final SysUserRoleMapper userRoleMapper;
    private final PasswordEncoder passwordEncoder;

    public SysUserServiceImpl(SysUserMapper userMapper, SysUserRoleMapper userRoleMapper, PasswordEncoder passwordEncoder) {
        this.userMapper = userMapper;
        this.userRoleMapper = userRoleMapper;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public IPage<SysUser> getUserPage(int pageNum, int pageSize, String username, String realName) {
        Page<SysUser> page = new Page<>(pageNum, pageSize);
        // Blank filters are passed as null rather than as empty strings.
        return userMapper.selectUserPage(page,
                StringUtils.hasText(username) ? username : null,
                StringUtils.hasText(realName) ? realName : null);
    }

    @Override
    public SysUser getUserById(String id) {
        SysUser user = userMapper.selectById(id);
        if (user == null) {
            throw new BusinessException("用户不存在");
        }
        return user;
    }

    @Override
    @Transactional
    public void addUser(SysUser user) {
        // Usernames must be unique; the check runs before anything is encoded or inserted.
        if (userMapper.findByUsername(user.getUsername()) != null) {
            throw new BusinessException("用户名已存在");
        }
        // 未填写密码时使用初始密码 123456
        user.setPassword(passwordEncoder.encode(StringUtils.hasText(user.getPassword()) ? user.getPassword() : "123456"));
        // A missing status defaults to 1.
        if (user.getStatus() == null) {
            user.setStatus(1);
        }
        userMapper.insert(user);
        // Uses the id present on the entity after the insert; if it is still null, no role rows
        // are written.
        saveUserRoles(user.getId(), user.getRoleIds());
    }

    @Override
    @Transactional
    public void updateUser(SysUser user) {
        if (userMapper.selectById(user.getId()) == null) {
            throw new BusinessException("用户不存在");
        }
        // With MyBatis-Plus's default field strategy, null fields are left out of updateById, so
        // the stored hash is kept.
        user.setPassword(null); // 更新时不修改密码
        userMapper.updateById(user);
        saveUserRoles(user.getId(), user.getRoleIds());
    }

    /**
     * 保存用户角色关联（roleIds 为空时清空原有角色）。
     */
    private void saveUserRoles(String userId, List<String> roleIds) {
        if (userId == null) {
            return;
        }
        // Existing links are deleted first, then each non-null role id is inserted, so the list
        // fully replaces the prior roles; for example [r1, null, r2] leaves exactly two rows.
        userRoleMapper.delete(new LambdaQueryWrapper<SysUserRole>()
                .eq(SysUserRole::getUserId, userId));
        if (!CollectionUtils.isEmpty(roleIds)) {
            for (String roleId : roleIds) {
                if (roleId == null) {
                    continue;
                }
                SysUserRole ur = new SysUserRole();
                ur.setUserId(userId);
                ur.setRoleId(roleId);
                userRoleMapper.insert(ur);
            }
        }
    }

    @Override
    public void deleteUser(String id) {
        if (userMapper.selectById(id) == null) {
            throw new BusinessException("用户不存在");
        }
        userMapper.deleteById(id);
    }

    @Override
    @Transactional
    public void deleteUsers(List<String> ids) {
        // A null or empty list returns without calling the mapper.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        userMapper.deleteBatchIds(ids);
    }

    @Override
    public void resetPassword(String id, String newPassword) {
        SysUser user = userMapper.selectById(id);
        if (user == null) {
            throw new BusinessException("用户不存在");
        }
        // The whole loaded entity is written back with only the password changed to the new hash.
        user.setPassword(passwordEncoder.encode(newPassword));
        userMapper.updateById(user);
    }
}
