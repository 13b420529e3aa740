/*
 * Binds the settings under crm.public-info for the company public-information lookup: whether it
 * is on, which provider to use, the endpoint and credentials, the request timeout and how long
 * results are cached. Unset keys keep the field defaults here: enabled, provider none, a
 * ten-second timeout and no caching.
 */
package com.crm.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 企业公开信息查询配置（crm.public-info）
 */
@Data
@Component
@ConfigurationProperties(prefix = "crm.public-info")
public class PublicInfoProperties {

    /** 是否开启查询 */
    private boolean enabled = true;
    /** 数据源：none / qcc / aiqicha */
    private String provider = "none";
    private String baseUrl;
    private String endpoint;
    private String keywordParam;
    private String appKey;
    private String appSecret;
    private int timeoutSeconds = 10;
    /** 查询结果缓存秒数，0 为不缓存 */
    private int cacheSeconds;
}
