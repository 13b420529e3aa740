/*
 * Outcome of one company public-information lookup: the keyword and provider used, when it ran,
 * platform links, whether a provider is configured, whether the query succeeded, and the company
 * data. It is Serializable, together with its nested link objects.
 */
package com.crm.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 企业公开信息查询结果
 */
@Data
public class PublicInfoResult implements Serializable {

    /** 查询关键词 */
    private String keyword;

    /** 数据源标识与名称 */
    private String provider;
    private String providerLabel;

    private String queryTime;

    /** 可跳转查询的平台链接 */
    private List<PublicInfoLink> links;

    /** 是否已配置第三方数据源 */
    private boolean configured;

    private boolean success;
    private String message;

    /** 企业工商信息 */
    private PublicCompanyInfo company;
}
