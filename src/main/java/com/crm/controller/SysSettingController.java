/*
 * Serves the single system-settings record over HTTP, with a Redis-cached read path and a write
 * path that clears the cache. Reads go through getSettingWithCache, which falls back to the first
 * database row and, if the table is empty, inserts a default record before caching it. The public
 * endpoint returns a subset with defaults filled in for null fields, while the full endpoint
 * replaces non-empty credential fields with a mask. Updates swap any masked value back to the
 * stored one, then delete the cache key so the next read reloads from the database.
 */
package com.crm.controller;

import com.crm.common.Result;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;
import com.crm.utils.RedisService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/setting")
public class SysSettingController {

    private final SysSettingMapper sysSettingMapper;
    private final RedisService redisService;

    /**
     * One cache entry holds the whole settings record; updateSetting deletes it after every write.
     */
    private static final String SETTING_CACHE_KEY = "sys:setting";
    /**
     * Sent in place of stored credentials; an incoming value equal to it means "keep the stored
     * value".
     */
    private static final String MASKED_API_KEY = "******";

    public SysSettingController(SysSettingMapper sysSettingMapper, RedisService redisService) {
        this.sysSettingMapper = sysSettingMapper;
        this.redisService = redisService;
    }

    @GetMapping("/public")
    public Result<Map<String, Object>> getPublicSetting() {
        SysSetting setting = getSettingWithCache();
        Map<String, Object> result = new HashMap<>();
        result.put("systemName", setting.getSystemName());
        result.put("loginLogo", setting.getLoginLogo());
        result.put("systemSubtitle", setting.getSystemSubtitle());
        // Null flags fall back to the defaults written by getSettingWithCache: enabled (1) for
        // these, and off (0) for demoDataEditable.
        result.put("feedbackEnabled", setting.getFeedbackEnabled() == null ? 1 : setting.getFeedbackEnabled());
        result.put("captchaEnabled", setting.getCaptchaEnabled() == null ? 1 : setting.getCaptchaEnabled());
        result.put("themeColor", StringUtils.hasText(setting.getThemeColor()) ? setting.getThemeColor() : "#5B8FD9");
        result.put("loginConfig", StringUtils.hasText(setting.getLoginConfig()) ? setting.getLoginConfig() : "");
        result.put("loginDefaultAccountsEnabled",
                setting.getLoginDefaultAccountsEnabled() == null ? 1 : setting.getLoginDefaultAccountsEnabled());
        result.put("demoDataEditable", setting.getDemoDataEditable() == null ? 0 : setting.getDemoDataEditable());
        return Result.success(result);
    }

    @GetMapping
    public Result<SysSetting> getSetting() {
        SysSetting setting = getSettingWithCache();
        // Blank credentials are left blank, so a client can tell an unset key from a set one.
        maskApiKey(setting);
        return Result.success(setting);
    }

    @PutMapping
    public Result<Void> updateSetting(@RequestBody SysSetting setting) {
        // Reads the stored row to recover the real credential values and the row id.
        SysSetting existing = getSettingFromDb();
        if (existing != null) {
            // Example: a client loads "******", leaves the field untouched and saves, so the
            // stored key is kept; any other value, including null, overwrites it.
            if (MASKED_API_KEY.equals(setting.getAiApiKey())) {
                setting.setAiApiKey(existing.getAiApiKey());
            }
            if (MASKED_API_KEY.equals(setting.getCrawlAppKey())) {
                setting.setCrawlAppKey(existing.getCrawlAppKey());
            }
            if (MASKED_API_KEY.equals(setting.getCrawlAppSecret())) {
                setting.setCrawlAppSecret(existing.getCrawlAppSecret());
            }
            // Uses the existing row's id and ignores any id in the request body, so the single
            // record is updated in place.
            setting.setId(existing.getId());
            sysSettingMapper.updateById(setting);
        } else {
            // With no row yet, the request body becomes the first record.
            sysSettingMapper.insert(setting);
        }
        // Clears the cache only after the database write, so the next read caches the new values.
        redisService.delete(SETTING_CACHE_KEY);
        return Result.success();
    }

    private void maskApiKey(SysSetting setting) {
        if (StringUtils.hasText(setting.getAiApiKey())) {
            setting.setAiApiKey(MASKED_API_KEY);
        }
        if (StringUtils.hasText(setting.getCrawlAppKey())) {
            setting.setCrawlAppKey(MASKED_API_KEY);
        }
        if (StringUtils.hasText(setting.getCrawlAppSecret())) {
            setting.setCrawlAppSecret(MASKED_API_KEY);
        }
    }

    private SysSetting getSettingWithCache() {
        SysSetting setting = redisService.get(SETTING_CACHE_KEY, SysSetting.class);
        if (setting != null) {
            return setting;
        }
        setting = getSettingFromDb();
        // Empty table: a default record is inserted so later reads and updates find a row.
        if (setting == null) {
            setting = new SysSetting();
            setting.setSystemName("云帆智能客户管理系统");
            setting.setSystemSubtitle("Customer Relationship Management");
            setting.setLoginLogo("");
            setting.setMultiLogin(0);
            setting.setFeedbackEnabled(1);
            setting.setCaptchaEnabled(1);
            setting.setThemeColor("#5B8FD9");
            setting.setLoginDefaultAccountsEnabled(1);
            setting.setDemoDataEditable(0);
            sysSettingMapper.insert(setting);
        }
        redisService.set(SETTING_CACHE_KEY, setting);
        return setting;
    }

    private SysSetting getSettingFromDb() {
        // No filter is given, so all rows are read and only the first is used.
        List<SysSetting> list = sysSettingMapper.selectList(null);
        return list.isEmpty() ? null : list.get(0);
    }
}
