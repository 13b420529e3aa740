/*
 * Integration test for user administration. It covers adding a user with a default password and
 * roles, unique usernames, paging by username or real name, updating the real name and roles,
 * resetting passwords, and single and batch delete. Logins go through AuthService with a captcha
 * planted in Redis first, so each login check exercises the stored password.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.dto.LoginDTO;
import com.crm.dto.LoginVO;
import com.crm.entity.SysUser;
import com.crm.entity.SysUserRole;
import com.crm.mapper.SysUserRoleMapper;
import com.crm.utils.RedisService;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

class SysUserServiceTest extends IntegrationTest {

    @Autowired SysUserService userService;
    @Autowired AuthService authService;
    @Autowired SysUserRoleMapper userRoleMapper;
    @Autowired RedisService redisService;

    @Test
    void newUserGetsDefaultPasswordAndRolesReplacedOnUpdate() {
        SysUser u = user("user7_add", "用户七号", "r7a", "r7b");
        assertEquals(1, userService.getUserById(u.getId()).getStatus());
        // No password was set, so logging in with 123456 is expected to work.
        assertEquals(u.getId(), login("user7_add", "123456").getUserId());
        assertEquals(Set.of("r7a", "r7b"), roles(u.getId()));
        assertMsg("用户名已存在", () -> user("user7_add", "重名七"));
        assertEquals(List.of(u.getId()), ids(userService.getUserPage(1, 10, "user7_ad", null)));
        assertEquals(List.of(u.getId()), ids(userService.getUserPage(1, 10, null, "用户七")));
        SysUser up = new SysUser();
        up.setId(u.getId());
        up.setRealName("用户七七");
        // The password in an update is expected to be ignored, because the default still logs in
        // afterwards, while the role list is replaced by r7c.
        up.setPassword("hack777");
        up.setRoleIds(List.of("r7c"));
        userService.updateUser(up);
        assertEquals("用户七七", userService.getUserById(u.getId()).getRealName());
        assertEquals(Set.of("r7c"), roles(u.getId()));
        assertEquals(u.getId(), login("user7_add", "123456").getUserId());
        // Reusing up with an id that matches no user checks the not-found message.
        up.setId("none7");
        assertMsg("用户不存在", () -> userService.updateUser(up));
        // A user added with an explicit password is expected to log in with that password instead
        // of the default.
        SysUser own = new SysUser();
        own.setUsername("user7_own");
        own.setPassword("own777");
        userService.addUser(own);
        assertEquals(own.getId(), login("user7_own", "own777").getUserId());
    }

    @Test
    void resetPasswordLetsUserLogInAndDeleteRemoves() {
        SysUser a = user("user7_del", "删七甲"), b = user("user7_del2", "删七乙"), c = user("user7_del3", "删七丙");
        userService.resetPassword(a.getId(), "new777");
        assertEquals(a.getId(), login("user7_del", "new777").getUserId());
        // After the reset, the old default password is rejected.
        assertMsg("密码错误", () -> login("user7_del", "123456"));
        userService.deleteUser(a.getId());
        assertMsg("用户不存在", () -> userService.getUserById(a.getId()));
        // A second delete fails with not found, and the deleted username can no longer log in.
        assertMsg("用户不存在", () -> userService.deleteUser(a.getId()));
        assertMsg("用户名不存在", () -> login("user7_del", "new777"));
        userService.deleteUsers(List.of(b.getId(), c.getId()));
        // The search user7_del matches all three usernames; a was deleted singly and b and c in
        // the batch, so none remain.
        assertEquals(0, userService.getUserPage(1, 10, "user7_del", null).getTotal());
        assertMsg("用户不存在", () -> userService.resetPassword("none7", "x"));
    }

    private SysUser user(String username, String realName, String... roleIds) {
        SysUser u = new SysUser();
        u.setUsername(username);
        u.setRealName(realName);
        u.setRoleIds(List.of(roleIds));
        userService.addUser(u);
        return u;
    }

    /**
     * Redis key captcha:u7 holds 7 and the DTO sends key u7 with code 7, so the captcha passes and
     * the login outcome depends only on username and password.
     */
    private LoginVO login(String username, String password) {
        redisService.set("captcha:u7", "7");
        LoginDTO d = new LoginDTO();
        d.setUsername(username);
        d.setPassword(password);
        d.setCaptchaKey("u7");
        d.setCaptchaCode("7");
        return authService.login(d);
    }

    private Set<String> roles(String userId) {
        return userRoleMapper.selectList(new LambdaQueryWrapper<SysUserRole>().eq(SysUserRole::getUserId, userId))
                .stream().map(SysUserRole::getRoleId).collect(Collectors.toSet());
    }

    private static List<String> ids(IPage<SysUser> page) {
        return page.getRecords().stream().map(SysUser::getId).toList();
    }

    private static void assertMsg(String message, Executable call) {
        assertEquals(message, assertThrows(BusinessException.class, call).getMessage());
    }
}
