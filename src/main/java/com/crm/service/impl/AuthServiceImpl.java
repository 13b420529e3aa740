/*
 * Authenticates users through password, phone SMS, face or OAuth requests and hands every accepted
 * user to doLogin, which issues a JWT and records it in Redis. Each entry point validates its
 * inputs and the account's status and expiry date before that common step. Settings come from the
 * Redis key sys:setting, or else from the first row of the settings table. That single settings
 * row decides whether the captcha is enforced, which login types are enabled and whether one user
 * may hold several sessions. Logout and token checks read the same Redis key layout, and the
 * remaining methods serve the logged-in user's profile, menus, roles, permissions and password.
 */
package com.crm.service.impl;

import com.crm.common.BusinessException;
import com.crm.dto.ChangePasswordDTO;
import com.crm.dto.LoginDTO;
import com.crm.dto.LoginVO;
import com.crm.entity.SysMenu;
import com.crm.entity.SysSetting;
import com.crm.entity.SysUser;
import com.crm.mapper.SysMenuMapper;
import com.crm.mapper.SysSettingMapper;
import com.crm.mapper.SysUserMapper;
import com.crm.service.AuthService;
import com.crm.service.SmsService;
import com.crm.utils.JwtUtils;
import com.crm.utils.RedisService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring service built by constructor injection; it keeps no session state of its own, since
 * tokens, captchas, SMS codes and cached settings all live in Redis.
 */
@Slf4j
@Service
public class AuthServiceImpl implements AuthService {

    private final SysUserMapper sysUserMapper;
    private final SysMenuMapper sysMenuMapper;
    private final JwtUtils jwtUtils;
    private final PasswordEncoder passwordEncoder;
    private final RedisService redisService;
    private final SysSettingMapper sysSettingMapper;
    private final SmsService smsService;

    /**
     * Two linked Redis structures: TOKEN_KEY_PREFIX + token maps to a token-info map, and
     * USER_TOKENS_KEY_PREFIX + userId holds a set of that user's tokens. doLogin writes both and
     * logout removes from both, so changes to one must keep the other in step.
     */
    private static final String TOKEN_KEY_PREFIX = "login:token:";
    private static final String USER_TOKENS_KEY_PREFIX = "login:user:tokens:";
    /**
     * Caches the single settings row; it is written with the two-argument set, with no explicit
     * expiry, by isCaptchaEnabled, getLoginConfig and getMultiLoginStrategy.
     */
    private static final String SETTING_CACHE_KEY = "sys:setting";
    private static final String CAPTCHA_KEY_PREFIX = "captcha:";
    /**
     * SMS codes are keyed by phone alone, so a second send to the same number overwrites the
     * previous code and restarts its five-minute window.
     */
    private static final String SMS_CODE_KEY_PREFIX = "sms:code:";

    /** 短信验证码有效期（分钟） */
    private static final long SMS_CODE_EXPIRE_MINUTES = 5;

    /** Token有效期（小时） */
    private static final long TOKEN_EXPIRE_HOURS = 24;

    public AuthServiceImpl(SysUserMapper sysUserMapper,
                           SysMenuMapper sysMenuMapper,
                           JwtUtils jwtUtils,
                           PasswordEncoder passwordEncoder,
                           RedisService redisService,
                           SysSettingMapper sysSettingMapper,
                           SmsService smsService) {
        this.sysUserMapper = sysUserMapper;
        this.sysMenuMapper = sysMenuMapper;
        this.jwtUtils = jwtUtils;
        this.passwordEncoder = passwordEncoder;
        this.redisService = redisService;
        this.sysSettingMapper = sysSettingMapper;
        this.smsService = smsService;
    }

    // ======================== 登录分发 ========================

    @Override
    public LoginVO login(LoginDTO loginDTO) {
        // Dispatch example: a null, blank or "password" type goes to password login, "phone" goes
        // to SMS login, and anything else, "face" included, gets a 400 because face and OAuth have
        // their own public methods.
        String type = loginDTO.getType();
        // 无 type 或 type=password 时走账号密码登录
        if (!StringUtils.hasText(type) || "password".equals(type)) {
            return passwordLogin(loginDTO);
        }
        if ("phone".equals(type)) {
            return phoneLogin(loginDTO);
        }
        throw new BusinessException(400, "不支持的登录方式: " + type);
    }

    // ======================== 公共前置校验 ========================

    /**
     * 通用账号可登录性校验：状态封禁 + 有效期到期
     */
    private void checkUserLoginable(SysUser user) {
        if (user.getStatus() == 0) {
            throw new BusinessException(401, "账号已被禁用");
        }
        // 有效期校验：null 视为永久有效；有值时与今天比较，过期则拒绝
        LocalDate expireDate = user.getExpireDate();
        // isBefore is strict, so an account whose expiry date is today can still log in, while one
        // that expired yesterday is rejected.
        if (expireDate != null && expireDate.isBefore(LocalDate.now())) {
            throw new BusinessException(401, "账号已超过有效期（" + expireDate + "），请联系管理员");
        }
    }

    // ======================== 账号密码登录 ========================

    /**
     * 账号密码登录
     */
    private LoginVO passwordLogin(LoginDTO loginDTO) {
        // 0.验证码校验
        verifyCaptcha(loginDTO.getCaptchaKey(), loginDTO.getCaptchaCode());

        // 1.参数校验
        if (!StringUtils.hasText(loginDTO.getUsername())) {
            throw new BusinessException(400, "用户名不能为空");
        }
        if (!StringUtils.hasText(loginDTO.getPassword())) {
            throw new BusinessException(400, "密码不能为空");
        }

        // 2.查询用户
        SysUser user = sysUserMapper.findByUsername(loginDTO.getUsername());
        // The captcha is checked before the username lookup, so each attempt consumes a valid
        // captcha before the account is even found.
        if (user == null) {
            throw new BusinessException(401, "用户名不存在");
        }

        // 3. 通用可登录性校验
        checkUserLoginable(user);

        // 4.校验密码
        if (!passwordEncoder.matches(loginDTO.getPassword(), user.getPassword())) {
            // Status and expiry are checked before the password, so a disabled or expired account
            // gets that message even when the password is wrong. The encoder compares the raw
            // input against the stored hash.
            throw new BusinessException(401, "密码错误");
        }

        // 5.公共登录后处理
        return doLogin(user);
    }

    // ======================== 手机验证码登录 ========================

    /**
     * 手机号 + 验证码登录
     */
    private LoginVO phoneLogin(LoginDTO loginDTO) {
        // 0. 校验该登录方式是否启用
        checkLoginTypeEnabled("phone");
        // 1. 验证码校验
        verifyCaptcha(loginDTO.getCaptchaKey(), loginDTO.getCaptchaCode());

        // 2. 参数校验
        if (!StringUtils.hasText(loginDTO.getPhone())) {
            throw new BusinessException(400, "手机号不能为空");
        }
        if (!StringUtils.hasText(loginDTO.getSmsCode())) {
            throw new BusinessException(400, "短信验证码不能为空");
        }

        // 3. 校验 Redis 中的验证码
        String smsKey = SMS_CODE_KEY_PREFIX + loginDTO.getPhone();
        // A null value means the code was never sent for this phone or its five-minute TTL has
        // passed.
        String correctCode = redisService.get(smsKey, String.class);
        if (correctCode == null) {
            throw new BusinessException(400, "短信验证码已过期，请重新获取");
        }
        // A wrong code does not delete the key, so the user can retry until it expires. A correct
        // code is deleted before the user lookup, so it is spent even if the phone then turns out
        // to be unbound or the account disabled.
        if (!correctCode.equals(loginDTO.getSmsCode())) {
            throw new BusinessException(400, "短信验证码错误");
        }
        // 验证码用后即删
        redisService.delete(smsKey);

        // 4. 按手机号查询用户
        SysUser user = sysUserMapper.findByPhone(loginDTO.getPhone());
        if (user == null) {
            throw new BusinessException(401, "该手机号未绑定系统账号");
        }

        // 5. 通用可登录性校验
        checkUserLoginable(user);

        // 6. 公共登录后处理
        return doLogin(user);
    }

    /**
     * 发送短信验证码：生成6位随机码存Redis，经短信服务发送到该手机号
     *
     * @param phone 手机号
     * @return 短信发送通道
     */
    @Override
    public String sendSmsCode(String phone) {
        // 校验该登录方式是否启用（关闭时阻止下发验证码）
        checkLoginTypeEnabled("phone");
        // The pattern accepts exactly eleven digits starting with 1. A leading "+" or a country
        // prefix fails.
        if (!StringUtils.hasText(phone) || !phone.matches("^1\\d{10}$")) {
            throw new BusinessException(400, "手机号格式不正确");
        }
        // 检查手机号是否已绑定账号
        SysUser user = sysUserMapper.findByPhone(phone);
        if (user == null) {
            throw new BusinessException(400, "该手机号未绑定系统账号");
        }
        // Only the status is checked here, not the expiry date, so an expired account can still
        // receive a code; phoneLogin later rejects it through checkUserLoginable.
        if (user.getStatus() == 0) {
            throw new BusinessException(400, "账号已被禁用");
        }

        // 生成6位随机验证码
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        // nextInt(1000000) yields 0 to 999999, and %06d zero-pads it, so 4271 becomes "004271" and
        // the code always has six digits.
        String smsKey = SMS_CODE_KEY_PREFIX + phone;
        redisService.set(smsKey, code, SMS_CODE_EXPIRE_MINUTES, TimeUnit.MINUTES);

        // The code is stored before sending, so if sendNotify throws, the code stays valid in
        // Redis until its TTL ends. The returned string is whatever sendNotify returns.
        return smsService.sendNotify(phone, "您的登录验证码为 " + code + "，" + SMS_CODE_EXPIRE_MINUTES + " 分钟内有效");
    }

    // ======================== 人脸识别登录 ========================

    /**
     * 人脸识别登录（mock实现：按用户名找人，前端采集图片后传入，按当前系统设置的识别渠道走通用链路）
     *
     * @param username  系统账号
     * @param faceImage 人脸图片Base64
     * @return LoginVO
     */
    @Override
    public LoginVO faceLogin(String username, String faceImage) {
        // 校验该登录方式是否启用
        checkLoginTypeEnabled("face");

        // 1. 参数校验
        if (!StringUtils.hasText(username)) {
            throw new BusinessException(400, "用户名不能为空");
        }
        if (!StringUtils.hasText(faceImage)) {
            throw new BusinessException(400, "未获取到人脸图像，请先拍照");
        }

        // 2. 查询用户
        SysUser user = sysUserMapper.findByUsername(username);
        if (user == null) {
            throw new BusinessException(401, "用户名不存在");
        }

        // 3. 通用可登录性校验
        checkUserLoginable(user);

        // 4. mock: 不做真实人脸比对
        // 读取系统设置中的人脸识别渠道，走通用链路
        SysSetting setting = redisService.get(SETTING_CACHE_KEY, SysSetting.class);
        // Falls back to the first settings row. Unlike the other settings readers, this path does
        // not write the row back to the cache.
        if (setting == null) {
            List<SysSetting> settings = sysSettingMapper.selectList(null);
            setting = settings.isEmpty() ? null : settings.get(0);
        }
        // A fixed default channel name is used when there is no settings row or no face channel
        // set; the channel is only logged and does not change which user is logged in.
        String faceChannel = (setting != null && setting.getFaceChannel() != null)
                ? setting.getFaceChannel() : "aliyun";
        log.info("人脸登录[演示模式] 使用识别渠道: {}, 用户: {}", faceChannel, username);

        // 5. 公共登录后处理
        return doLogin(user);
    }

    // ======================== OAuth登录（微信/钉钉） ========================

    /**
     * OAuth 登录（微信/钉钉 mock 实现）
     * <p>流程：用户扫码授权拿到 code → 选择要登录的系统用户名 → 后端校验后发 Token</p>
     * <p>mock 版本：跳过真实的第三方 openid 换取，直接用 username 查用户</p>
     *
     * @param type     "wechat" 或 "dingtalk"
     * @param username 系统用户名
     * @param code     OAuth 授权码
     * @return LoginVO
     */
    @Override
    public LoginVO oauthLogin(String type, String username, String code) {
        // 校验登录方式类型及是否启用
        if (!"wechat".equals(type) && !"dingtalk".equals(type)) {
            // The type is checked against the whitelist first, so an unknown type reports
            // "unsupported" rather than "not enabled". The accepted type string then doubles as
            // the key into the login config.
            throw new BusinessException(400, "不支持的第三方登录方式");
        }
        checkLoginTypeEnabled(type);

        // 1. 授权码校验
        if (!StringUtils.hasText(code)) {
            // The authorization code is only checked for non-blank text; its value is not used
            // further.
            throw new BusinessException(400, "授权码不能为空，请先扫码授权");
        }
        if (!StringUtils.hasText(username)) {
            throw new BusinessException(400, "请选择要登录的系统用户");
        }

        // 2. 按用户名查询用户
        SysUser user = sysUserMapper.findByUsername(username);
        if (user == null) {
            throw new BusinessException(401, "用户名不存在");
        }

        // 3. 通用可登录性校验
        checkUserLoginable(user);

        // 4. mock: 跳过真实 openid 校验

        // 5. 公共登录后处理
        return doLogin(user);
    }

    // ======================== 验证码校验 ========================

    /**
     * 校验图形验证码（key一次性使用，用后立即删除）
     * <p>系统设置中关闭验证码后直接跳过</p>
     */
    private void verifyCaptcha(String key, String code) {
        // 系统设置关闭验证码时直接跳过
        if (!isCaptchaEnabled()) {
            // When the captcha is disabled, both the key and the code are ignored, including null
            // values.
            return;
        }
        // A null key turns into the literal key "captcha:null", which normally has no value, so
        // the request fails with the expired message.
        String captchaKey = CAPTCHA_KEY_PREFIX + key;
        String correctCode = redisService.get(captchaKey, String.class);
        if (correctCode == null) {
            throw new BusinessException(400, "验证码已过期，请重新获取");
        }
        // The comparison ignores case, and a null code never matches. The captcha key is deleted
        // only on success, so wrong guesses leave it alive until its own expiry.
        if (!correctCode.equalsIgnoreCase(code)) {
            throw new BusinessException(400, "验证码错误");
        }
        // 用后即删
        redisService.delete(captchaKey);
    }

    /**
     * 判断是否启用验证码（从系统设置缓存/数据库读取captchaEnabled字段）
     */
    private boolean isCaptchaEnabled() {
        SysSetting setting = redisService.get(SETTING_CACHE_KEY, SysSetting.class);
        if (setting == null) {
            List<SysSetting> settings = sysSettingMapper.selectList(null);
            // The captcha stays enabled unless captchaEnabled is set to a value other than 1. For
            // example, 0 disables it, null enables it, and a missing settings row also enables it.
            if (!settings.isEmpty()) {
                setting = settings.get(0);
                redisService.set(SETTING_CACHE_KEY, setting);
            }
        }
        // 未配置时默认开启
        return setting == null || setting.getCaptchaEnabled() == null || setting.getCaptchaEnabled() == 1;
    }

    // ======================== 公共登录后处理 ========================

    /**
     * 所有登录方式（密码/手机/人脸/OAuth）统一的登录后处理：
     * 更新登录时间 → 生成JWT → 多端登录处理 → 关联Redis缓存 → 返回LoginVO
     */
    private LoginVO doLogin(SysUser user) {
        // 更新最后登录时间
        user.setLastLogin(LocalDateTime.now());
        // This writes back the whole entity loaded by the calling login method, not just the
        // lastLogin field.
        sysUserMapper.updateById(user);

        // 生成JWT Token
        String token = jwtUtils.generateToken(user.getId(), user.getUsername());

        // 多端登录处理
        int multiLogin = getMultiLoginStrategy();
        // Only 0 means single-session; any other value keeps the user's existing tokens.
        if (multiLogin == 0) {
            // 单端登录：踢掉该用户所有已有Token
            String userTokensKey = USER_TOKENS_KEY_PREFIX + user.getId();
            // Every old token key is deleted and then the set itself, and the new token is added
            // after this, so in single-session mode the user ends up with just the new live token.
            Set<String> oldTokens = redisService.sMembers(userTokensKey);
            if (oldTokens != null) {
                for (String oldToken : oldTokens) {
                    redisService.delete(TOKEN_KEY_PREFIX + oldToken);
                }
                redisService.delete(userTokensKey);
            }
        }

        // 将Token存入Redis
        Map<String, Object> tokenInfo = new HashMap<>();
        tokenInfo.put("userId", user.getId());
        tokenInfo.put("username", user.getUsername());
        tokenInfo.put("loginTime", System.currentTimeMillis());
        // The token info expires after 24 hours, and isTokenValid checks only that this key
        // exists. The user's token set gets its expiry reset to 24 hours on every login, so it can
        // still list tokens whose keys have already expired.
        redisService.set(TOKEN_KEY_PREFIX + token, tokenInfo, TOKEN_EXPIRE_HOURS, TimeUnit.HOURS);

        // 将Token添加到用户Token集合中
        redisService.sAdd(USER_TOKENS_KEY_PREFIX + user.getId(), token);
        // 设置用户Token集合的过期时间
        redisService.expire(USER_TOKENS_KEY_PREFIX + user.getId(), TOKEN_EXPIRE_HOURS, TimeUnit.HOURS);

        // 构建LoginVO返回
        LoginVO loginVO = new LoginVO();
        // The response carries only the token and display fields; the password hash and status are
        // not copied.
        loginVO.setToken(token);
        loginVO.setUserId(user.getId());
        loginVO.setUsername(user.getUsername());
        loginVO.setRealName(user.getRealName());
        loginVO.setAvatar(user.getAvatar());

        return loginVO;
    }

    // ======================== 登录方式开关校验 ========================

    /**
     * 校验指定登录方式是否在系统设置中已启用。
     * 从登录配置 JSON 中读取对应 key 的 enabled 字段，关闭时抛出 400 业务异常。
     *
     * @param type 登录方式标识：phone / face / wechat / dingtalk
     */
    private void checkLoginTypeEnabled(String type) {
        // The expected shape is a JSON object such as {"phone":{"enabled":true}}, one entry per
        // login type.
        Map<String, Object> config = getLoginConfig();
        Object node = config.get(type);
        boolean enabled = false;
        if (node instanceof Map) {
            Object e = ((Map<?, ?>) node).get("enabled");
            // Only a JSON boolean true enables a type. A missing entry, a non-object entry, the
            // string "true" or the number 1 all leave it disabled.
            enabled = Boolean.TRUE.equals(e);
        }
        if (!enabled) {
            throw new BusinessException(400, "该登录方式未启用，请在系统设置-登录方式中开启");
        }
    }

    /**
     * 读取系统登录配置 JSON 并解析为 Map。
     * 解析失败时返回空 Map（视为全部关闭）。
     *
     * @return 登录配置 Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getLoginConfig() {
        SysSetting setting = redisService.get(SETTING_CACHE_KEY, SysSetting.class);
        if (setting == null) {
            List<SysSetting> settings = sysSettingMapper.selectList(null);
            if (!settings.isEmpty()) {
                setting = settings.get(0);
                redisService.set(SETTING_CACHE_KEY, setting);
            }
        }
        if (setting != null && StringUtils.hasText(setting.getLoginConfig())) {
            try {
                // Any parse failure, including JSON that is valid but not an object, is caught and
                // yields an empty map. An empty map makes every checked login type disabled.
                return new ObjectMapper().readValue(setting.getLoginConfig(), Map.class);
            } catch (Exception e) {
                return new HashMap<>();
            }
        }
        // No settings row, or a blank loginConfig, also gives an empty map, so phone, face and
        // OAuth login stay disabled until they are configured.
        return new HashMap<>();
    }

    // ======================== 退出 ========================

    @Override
    public void logout(String token) {
        // An empty or null token is a no-op, so repeated or anonymous logouts never fail.
        if (token == null || token.isEmpty()) {
            return;
        }
        // 从Token信息获取userId
        String json = redisService.get(TOKEN_KEY_PREFIX + token);
        if (json != null) {
            try {
                Map<String, Object> tokenInfo = new ObjectMapper().readValue(json, Map.class);
                // userId 可能被反序列化为数字，统一转为字符串
                Object userIdObj = tokenInfo.get("userId");
                // A numeric userId, such as 42, becomes "42", so it rebuilds the same set key
                // shape that doLogin used.
                String userId = userIdObj == null ? null : userIdObj.toString();
                if (userId != null) {
                    // 从用户Token集合中移除
                    redisService.sRemove(USER_TOKENS_KEY_PREFIX + userId, token);
                }
            } catch (Exception ignored) {
                // 解析失败不影响删除Token Key
            }
        }
        // 删除Token Key
        redisService.delete(TOKEN_KEY_PREFIX + token);
    }

    @Override
    public boolean isTokenValid(String token) {
        // Boolean.TRUE.equals turns a null hasKey result into false. Validity here depends only on
        // the Redis key, not on decoding the JWT.
        return Boolean.TRUE.equals(redisService.hasKey(TOKEN_KEY_PREFIX + token));
    }

    /**
     * 获取多端登录策略
     * 0=单端 1=多端
     */
    private int getMultiLoginStrategy() {
        // 尝试从缓存获取
        SysSetting setting = redisService.get(SETTING_CACHE_KEY, SysSetting.class);
        if (setting != null) {
            // A cached row with a null multiLogin counts as single-session, the same as having no
            // row at all.
            return setting.getMultiLogin() != null ? setting.getMultiLogin() : 0;
        }
        // 从数据库获取
        List<SysSetting> settings = sysSettingMapper.selectList(null);
        if (!settings.isEmpty()) {
            setting = settings.get(0);
            redisService.set(SETTING_CACHE_KEY, setting);
            return setting.getMultiLogin() != null ? setting.getMultiLogin() : 0;
        }
        return 0; // 默认单端登录
    }

    // ======================== 当前用户信息 ========================

    @Override
    public SysUser getCurrentUserInfo(String userId) {
        // Returns the full entity as loaded. A missing user is reported as 401, which matches an
        // invalid session.
        SysUser user = sysUserMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException(401, "用户不存在");
        }
        return user;
    }

    @Override
    public List<SysMenu> getCurrentUserMenus(String userId) {
        List<String> menuIds = sysUserMapper.findMenuIdsByUserId(userId);
        if (menuIds == null || menuIds.isEmpty()) {
            return new ArrayList<>();
        }
        // 去重
        List<String> uniqueMenuIds = menuIds.stream().distinct().collect(Collectors.toList());
        // IDs are de-duplicated first, because roles that share menus return repeated IDs. Only
        // visible entries of type "M" or "C" are kept, sorted in ascending order of their sort
        // value.
        List<SysMenu> allMenus = sysMenuMapper.selectBatchIds(uniqueMenuIds);
        // 只保留可见的目录(M)和菜单(C)
        return allMenus.stream()
                .filter(m -> "M".equals(m.getMenuType()) || "C".equals(m.getMenuType()))
                .filter(m -> m.getVisible() == 1)
                .sorted((a, b) -> a.getSort().compareTo(b.getSort()))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getCurrentUserRoles(String userId) {
        // The mapper result is returned as is, without the null-to-empty replacement that
        // getCurrentUserPerms applies.
        return sysUserMapper.findRolesByUserId(userId);
    }

    @Override
    public List<String> getCurrentUserPerms(String userId) {
        // 检查是否为 admin 角色，如果是则返回所有按钮权限
        List<String> roles = sysUserMapper.findRolesByUserId(userId);
        // An exact "admin" role code grants every button permission, regardless of the permissions
        // actually assigned to the user.
        if (roles != null && roles.contains("admin")) {
            // 管理员返回所有按钮权限
            List<String> allPerms = sysUserMapper.findAllButtonPerms();
            return allPerms != null ? allPerms : new ArrayList<>();
        }
        // 普通用户返回其分配的权限
        List<String> perms = sysUserMapper.findPermsByUserId(userId);
        return perms != null ? perms : new ArrayList<>();
    }

    @Override
    public void updateProfile(String userId, SysUser user) {
        // The target row comes from the userId parameter, never from the body, and only realName,
        // phone, email and avatar are copied, each only when non-null. An empty string is
        // non-null, so it clears the field.
        SysUser dbUser = sysUserMapper.selectById(userId);
        if (dbUser == null) {
            throw new BusinessException(401, "用户不存在");
        }
        // 只允许更新指定字段
        if (user.getRealName() != null) {
            dbUser.setRealName(user.getRealName());
        }
        if (user.getPhone() != null) {
            dbUser.setPhone(user.getPhone());
        }
        if (user.getEmail() != null) {
            dbUser.setEmail(user.getEmail());
        }
        if (user.getAvatar() != null) {
            dbUser.setAvatar(user.getAvatar());
        }
        sysUserMapper.updateById(dbUser);
    }

    @Override
    public void changePassword(String userId, ChangePasswordDTO dto) {
        if (dto == null || !StringUtils.hasText(dto.getOldPassword()) || !StringUtils.hasText(dto.getNewPassword())) {
            throw new BusinessException(400, "旧密码和新密码不能为空");
        }
        SysUser dbUser = sysUserMapper.selectById(userId);
        if (dbUser == null) {
            throw new BusinessException(401, "用户不存在");
        }
        // A wrong old password gives 400 rather than 401, because the caller is already
        // authenticated.
        if (!passwordEncoder.matches(dto.getOldPassword(), dbUser.getPassword())) {
            throw new BusinessException(400, "旧密码错误");
        }
        // The new password is hashed with the same encoder that passwordLogin uses for matching.
        dbUser.setPassword(passwordEncoder.encode(dto.getNewPassword()));
        sysUserMapper.updateById(dbUser);
    }
}
