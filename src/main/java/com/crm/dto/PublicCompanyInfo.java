package com.crm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 公开工商信息 DTO
 */
@Data
public class PublicCompanyInfo implements Serializable {

    /** 公司名称 */
    private String name;

    /** 统一社会信用代码 */
    private String creditCode;

    /** 法定代表人 */
    private String legalPerson;

    /** 经营状态 */
    private String regStatus;

    /** 注册资金 */
    private String regCapital;

    /** 成立日期 */
    private String establishDate;

    /** 企业类型 */
    private String companyType;

    /** 行业分类 */
    private String industry;

    /** 注册地址 */
    private String address;

    /** 经营范围 */
    private String businessScope;

    /** 电话 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 网站 */
    private String website;

    /** 员工人数 */
    private String employees;

    /** 数据来源 URL */
    private String sourceUrl;
}
