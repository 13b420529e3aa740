/*
 * MyBatis-Plus entity holding a single row of system-wide settings from the sys_setting table,
 * covering branding, login, feedback limits, AI, SMS, face recognition and data crawling. Lombok's
 * @Data generates the accessors, so each field maps to a column by MyBatis-Plus's default
 * camel-case-to-underscore naming. The switch fields are Integers using 1 for on and 0 for off.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 系统设置实体
 */
@Data
@TableName("sys_setting")
public class SysSetting {

    /**
     * ASSIGN_UUID makes MyBatis-Plus generate a UUID string for the id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;

    /** 系统名称 */
    private String systemName;

    /** 登录页Logo */
    private String loginLogo;

    /** 是否支持同一账号多端登录：1-是 0-否 */
    private Integer multiLogin;

    /** 系统副标题 */
    private String systemSubtitle;

    /** 文件上传目录 */
    private String uploadDir;

    /** 是否允许外部意见反馈：1-是 0-否 */
    private Integer feedbackEnabled;

    /** 外部意见反馈限流：窗口内最大次数 */
    private Integer feedbackRateLimitMax;

    /** 外部意见反馈限流：窗口时间 */
    private Integer feedbackRateLimitWindow;

    /** 外部意见反馈去重窗口（小时） */
    private Integer feedbackDedupeHours;

    /** 是否开启登录验证码：1-是 0-否 */
    private Integer captchaEnabled;

    /** 主题色 */
    private String themeColor;

    /** 登录页配置 */
    private String loginConfig;

    /** 登录页是否展示系统默认演示账号：1-是 0-否 */
    private Integer loginDefaultAccountsEnabled;

    /** 系统默认演示数据是否允许修改：1-是 0-否 */
    private Integer demoDataEditable;

    /** AI智能功能是否开启：1-是 0-否 */
    private Integer aiEnabled;

    /** AI模型接口 Base URL */
    private String aiBaseUrl;

    /** AI模型接口 API Key */
    private String aiApiKey;

    /** AI模型名称 */
    private String aiModel;

    /** 默认温度 */
    private Double aiTemperature;

    /** 默认最大返回tokens */
    private Integer aiMaxTokens;

    /** AI请求超时时间（秒） */
    private Integer aiTimeoutSeconds;

    /** 默认系统提示词 */
    private String aiSystemPrompt;

    /** 当前系统版本号 */
    private String currentVersion;

    /** 升级地址 */
    private String upgradeUrl;

    /** 考勤人脸识别开关 */
    private Integer attendanceFaceEnabled;

    /** 考勤上下班时间 */
    private String attendanceWorkTime;

    /** 短信通道 */
    private String smsChannel;

    /**
     * These SMS settings have no comments of their own; for example, smsAccessKeyId maps to the
     * sms_access_key_id column.
     */
    private String smsAccessKeyId;
    private String smsAccessKeySecret;
    private String smsSignName;
    private String smsTemplateCode;
    private String smsEndpoint;

    /** 人脸识别通道 */
    private String faceChannel;

    /**
     * These face recognition credentials follow the same column naming, for example
     * face_access_key_secret.
     */
    private String faceAccessKeyId;
    private String faceAccessKeySecret;

    /** 是否开启自动爬取数据：1-是 0-否 */
    private Integer crawlEnabled;

    /** 爬取定时表达式（cron） */
    private String crawlCron;

    /** 数据源 */
    private String crawlProvider;

    /** 数据源接口地址 */
    private String crawlBaseUrl;

    /** 数据源密钥1 */
    private String crawlAppKey;

    /** 数据源密钥2 */
    private String crawlAppSecret;

    /**
     * FieldFill.INSERT only marks the field; the value is written on insert by a registered
     * MetaObjectHandler.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * INSERT_UPDATE asks the fill handler to set this field on both insert and update.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
