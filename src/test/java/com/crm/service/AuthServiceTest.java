/*
 * Tests the login and current-user services against settings row "1". Each test snapshots that row
 * before it runs and writes the row back afterwards, then drops the "sys:setting" key. Password
 * login is covered with and without captcha, and against wrong passwords, unknown, disabled and
 * expired accounts and an unsupported type. Single versus multi login shows up as which earlier
 * tokens stay valid. Phone, face and OAuth login are refused with OFF until loginConfig enables
 * them as JSON. Users made by the user helper set no password yet log in with 123456.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.dto.ChangePasswordDTO;
import com.crm.dto.LoginDTO;
import com.crm.dto.LoginVO;
import com.crm.entity.*;
import com.crm.mapper.*;
import com.crm.utils.RedisService;

import java.time.LocalDate;
import java.util.*;
import java.util.function.Consumer;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

class AuthServiceTest extends IntegrationTest {

    /**
     * Refusal message expected for every login type not enabled in loginConfig.
     */
    static final String OFF = "该登录方式未启用，请在系统设置-登录方式中开启";
    @Autowired AuthService authService;
    @Autowired SysUserService userService;
    @Autowired SysSettingMapper settingMapper;
    @Autowired SysRoleMapper roleMapper;
    @Autowired SysMenuMapper menuMapper;
    @Autowired SysRoleMenuMapper roleMenuMapper;
    @Autowired RedisService redisService;
    /**
     * Settings row as read before the current test, written back after it.
     */
    SysSetting original;

    @BeforeEach
    void keepSetting() {
        original = settingMapper.selectById("1");
    }

    @AfterEach
    void restoreSetting() {
        settingMapper.updateById(original);
        // The cached settings are dropped as well, so the next test cannot see values from this
        // one.
        redisService.delete("sys:setting");
    }

    @Test
    void passwordLoginGivesTokenUntilLogout() {
        // The captcha is planted under "captcha:" plus the key. The login passes it in lower case
        // and still succeeds, so the code comparison ignores case.
        redisService.set("captcha:k7", "AbCd");
        LoginVO vo = authService.login(dto("admin", "123456", "k7", "abcd"));
        // The admin account has id "1" and logs in with 123456.
        assertEquals(List.of("1", "管理员"), List.of(vo.getUserId(), vo.getRealName()));
        assertTrue(authService.isTokenValid(vo.getToken()));
        authService.logout(vo.getToken());
        assertFalse(authService.isTokenValid(vo.getToken()));
    }

    @Test
    void captchaCheckedOnlyWhenEnabled() {
        user("auth7_cap", null, 1, null);
        // With nothing stored under the key, the refusal is the expired message, not the
        // wrong-code one.
        assertMsg("验证码已过期，请重新获取", () -> authService.login(dto("auth7_cap", "123456", "k7none", "x")));
        redisService.set("captcha:k7c", "w7x2");
        assertMsg("验证码错误", () -> authService.login(dto("auth7_cap", "123456", "k7c", "0000")));
        authService.login(dto("auth7_cap", "123456", "k7c", "W7X2"));
        // The successful login above consumed captcha k7c, so the same key now counts as expired.
        assertMsg("验证码已过期，请重新获取", () -> authService.login(dto("auth7_cap", "123456", "k7c", "w7x2")));
        setting(s -> s.setCaptchaEnabled(0));
        // The login helper passes no captcha key or code, which works only once captchaEnabled is
        // 0.
        assertNotNull(login("auth7_cap", "123456").getToken());
    }

    @Test
    void wrongPasswordDisabledExpiredAndUnknownKindRefused() {
        setting(s -> s.setCaptchaEnabled(0));
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // An expiry date of today still allows login, while yesterday is refused with that date
        // shown in ISO form.
        user("auth7_ok", null, 1, LocalDate.now());
        user("auth7_off", null, 0, null);
        user("auth7_old", null, 1, yesterday);
        // A wrong password carries code 401 besides its message.
        assertEquals(401, assertMsg("密码错误", () -> login("auth7_ok", "654321")).getCode());
        assertMsg("用户名不存在", () -> login("auth7_none", "123456"));
        assertMsg("账号已被禁用", () -> login("auth7_off", "123456"));
        assertMsg("账号已超过有效期（" + yesterday + "），请联系管理员", () -> login("auth7_old", "123456"));
        assertNotNull(login("auth7_ok", "123456").getToken());
        LoginDTO qq = dto("auth7_ok", "123456", null, null);
        qq.setType("qq");
        assertMsg("不支持的登录方式: qq", () -> authService.login(qq));
    }

    @Test
    void singleLoginDropsOlderTokenMultiLoginKeepsIt() {
        setting(s -> s.setCaptchaEnabled(0));
        user("auth7_one", null, 1, null);
        // Before multiLogin is set to 1, a second login invalidates the first user's token.
        String t1 = login("auth7_one", "123456").getToken();
        String t2 = login("auth7_one", "123456").getToken();
        assertFalse(authService.isTokenValid(t1));
        assertTrue(authService.isTokenValid(t2));
        setting(s -> s.setMultiLogin(1));
        String t3 = login("auth7_one", "123456").getToken();
        // With multiLogin 1, the earlier token t2 survives the new login.
        assertTrue(authService.isTokenValid(t2) && authService.isTokenValid(t3));
    }

    @Test
    void phoneLoginWithSmsCodeOnlyWhenEnabled() {
        setting(s -> s.setCaptchaEnabled(0));
        user("auth7_tel", "13877770007", 1, null);
        LoginDTO d = new LoginDTO();
        d.setType("phone");
        d.setPhone("13877770007");
        d.setSmsCode("x");
        assertMsg(OFF, () -> authService.sendSmsCode("13877770007"));
        assertMsg(OFF, () -> authService.login(d));
        // Only the phone entry with enabled true is needed to switch phone login on.
        setting(s -> s.setLoginConfig("{\"phone\":{\"enabled\":true}}"));
        // Checks run in order: number format first, then whether an account has that phone, then
        // whether SMS keys exist.
        assertMsg("手机号格式不正确", () -> authService.sendSmsCode("1387777"));
        assertMsg("该手机号未绑定系统账号", () -> authService.sendSmsCode("13877770008"));
        assertMsg("短信服务未配置，请在系统设置中配置短信密钥", () -> authService.sendSmsCode("13877770007"));
        setting(s -> { s.setSmsAccessKeyId("ak7"); s.setSmsAccessKeySecret("sk7"); });
        // sendSmsCode returns a provider name once both keys are set.
        assertEquals("aliyun", authService.sendSmsCode("13877770007"));
        // The keys are blanked right after sending and login below still works, so checking the
        // code does not depend on the SMS keys.
        setting(s -> { s.setSmsAccessKeyId(""); s.setSmsAccessKeySecret(""); });
        // The issued code is read back from Redis under "sms:code:" plus the phone.
        String code = redisService.get("sms:code:13877770007", String.class);
        assertMsg("短信验证码错误", () -> authService.login(d));
        d.setSmsCode(code);
        LoginVO vo = authService.login(d);
        assertEquals("auth7_tel", vo.getUsername());
        assertTrue(authService.isTokenValid(vo.getToken()));
        // A code can be used once; after a successful login the same code counts as expired.
        assertMsg("短信验证码已过期，请重新获取", () -> authService.login(d));
    }

    @Test
    void faceAndOauthLoginOnlyWhenEnabled() {
        user("auth7_face", null, 1, null);
        assertMsg(OFF, () -> authService.faceLogin("auth7_face", "AAAA"));
        assertMsg(OFF, () -> authService.oauthLogin("wechat", "auth7_face", "c7"));
        // Face and wechat are switched on, but dingtalk is not.
        setting(s -> s.setLoginConfig("{\"face\":{\"enabled\":true},\"wechat\":{\"enabled\":true}}"));
        assertMsg("未获取到人脸图像，请先拍照", () -> authService.faceLogin("auth7_face", ""));
        assertTrue(authService.isTokenValid(authService.faceLogin("auth7_face", "AAAA").getToken()));
        assertMsg("授权码不能为空，请先扫码授权", () -> authService.oauthLogin("wechat", "auth7_face", ""));
        assertEquals("auth7_face", authService.oauthLogin("wechat", "auth7_face", "c7").getUsername());
        // dingtalk is a known provider left disabled, hence OFF, while qq gets a separate
        // unsupported-provider message.
        assertMsg(OFF, () -> authService.oauthLogin("dingtalk", "auth7_face", "c7"));
        assertMsg("不支持的第三方登录方式", () -> authService.oauthLogin("qq", "auth7_face", "c7"));
    }

    @Test
    void menusRolesAndPermsOfCurrentUser() {
        SysRole role = new SysRole();
        role.setRoleName("销售七");
        role.setRoleKey("sales7");
        roleMapper.insert(role);
        menu("m7top", "C", 0, 1, "t7:top");
        menu("m7hid", "C", 1, 0, null);
        menu("m7btn", "F", 1, 1, "t7:btn");
        // Menus "3" and "4" are assigned alongside the three new ones.
        for (String m : List.of("4", "3", "m7top", "m7hid", "m7btn")) {
            SysRoleMenu rm = new SysRoleMenu();
            rm.setRoleId(role.getId());
            rm.setMenuId(m);
            roleMenuMapper.insert(rm);
        }
        String uid = user("auth7_menu", null, 1, null, role.getId()).getId();
        // The menu list omits m7hid, the only one with visible 0, and m7btn, the only one of type
        // F, and puts m7top, with sort 0, first.
        assertEquals(List.of("m7top", "3", "4"), authService.getCurrentUserMenus(uid).stream().map(SysMenu::getId).toList());
        assertEquals(List.of("sales7"), authService.getCurrentUserRoles(uid));
        // Permissions include t7:btn even though its type F menu is not in the menu list; m7hid
        // adds nothing because its perms are null.
        assertEquals(Set.of("crm:contract:list", "crm:opportunity:list", "t7:top", "t7:btn"),
                new HashSet<>(authService.getCurrentUserPerms(uid)));
        // Admin "1" also gets the new t7:btn though no role link for it was inserted, while
        // crm:customer:list is absent.
        List<String> adminPerms = authService.getCurrentUserPerms("1");
        assertTrue(adminPerms.containsAll(List.of("crm:customer:add", "crm:customer:delete", "crm:opportunity:add", "t7:btn")));
        assertFalse(adminPerms.contains("crm:customer:list"));
    }

    @Test
    void profileSavedAndPasswordChangedOnlyWithOldOne() {
        setting(s -> s.setCaptchaEnabled(0));
        String uid = user("auth7_me", "13877770017", 1, null).getId();
        SysUser p = new SysUser();
        p.setRealName("新名字七");
        p.setEmail("me7@example.cn");
        p.setAvatar("/a7.png");
        p.setUsername("other7");
        // The profile sets username "other7" and no phone, yet below the username and phone stay
        // as created.
        authService.updateProfile(uid, p);
        SysUser u = authService.getCurrentUserInfo(uid);
        assertEquals(List.of("新名字七", "13877770017", "me7@example.cn", "/a7.png", "auth7_me"),
                List.of(u.getRealName(), u.getPhone(), u.getEmail(), u.getAvatar(), u.getUsername()));
        ChangePasswordDTO c = new ChangePasswordDTO();
        c.setOldPassword("111111");
        c.setNewPassword("abc777");
        // A wrong old password is refused before anything changes.
        assertMsg("旧密码错误", () -> authService.changePassword(uid, c));
        c.setOldPassword("123456");
        authService.changePassword(uid, c);
        assertMsg("密码错误", () -> login("auth7_me", "123456"));
        assertEquals(uid, login("auth7_me", "abc777").getUserId());
        c.setNewPassword("");
        // An empty new password alone triggers the message that covers both fields.
        assertMsg("旧密码和新密码不能为空", () -> authService.changePassword(uid, c));
        assertMsg("用户不存在", () -> authService.getCurrentUserInfo("none7"));
    }

    /**
     * Creates a user whose real name equals the username, with the given status, expiry and role
     * ids; addUser fills in the id read by callers.
     */
    private SysUser user(String name, String phone, int status, LocalDate expire, String... roleIds) {
        SysUser u = new SysUser();
        u.setUsername(name);
        u.setRealName(name);
        u.setPhone(phone);
        u.setStatus(status);
        u.setExpireDate(expire);
        u.setRoleIds(List.of(roleIds));
        userService.addUser(u);
        return u;
    }

    /**
     * Adds a menu under parent "1" whose name equals its id.
     */
    private void menu(String id, String type, int sort, int visible, String perms) {
        SysMenu m = new SysMenu();
        m.setId(id);
        m.setParentId("1");
        m.setMenuName(id);
        m.setMenuType(type);
        m.setSort(sort);
        m.setVisible(visible);
        m.setPerms(perms);
        menuMapper.insert(m);
    }

    private void setting(Consumer<SysSetting> change) {
        SysSetting s = settingMapper.selectById("1");
        change.accept(s);
        settingMapper.updateById(s);
        redisService.delete("sys:setting");
    }

    private static LoginDTO dto(String username, String password, String key, String code) {
        LoginDTO d = new LoginDTO();
        d.setUsername(username);
        d.setPassword(password);
        d.setCaptchaKey(key);
        d.setCaptchaCode(code);
        return d;
    }

    private LoginVO login(String username, String password) {
        return authService.login(dto(username, password, null, null));
    }

    /**
     * Returns the exception so a caller can check more than the message, such as its code.
     */
    private static BusinessException assertMsg(String message, Executable call) {
        BusinessException e = assertThrows(BusinessException.class, call);
        assertEquals(message, e.getMessage());
        return e;
    }
}
