/*
 * Maps crm_business_opportunity: a collected tender or project lead with its source, publisher,
 * region, procurement method, publish and deadline times, and who follows it. The last four fields
 * have no columns and are not read from or written to the table. They carry display labels, an
 * expiry flag and a read flag, the last of which corresponds to rows in
 * crm_business_opportunity_read.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 采集商机实体（招投标 / 项目信息）
 */
@Data
@TableName("crm_business_opportunity")
public class CrmBusinessOpportunity {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String title;
    /** 类型：tender-招投标 project-项目信息 */
    private String type;
    /** 状态：new-新增 following-跟进中 handled-已跟进 abandoned-已放弃 */
    private String status;
    /** 项目编号 */
    private String projectNo;
    private String summary;
    /** 来源名称 */
    private String source;
    private String sourceUrl;
    private String region;
    private String industry;
    /** 发布单位 */
    private String publisher;
    /** 采购方式 */
    private String procurementMethod;
    private LocalDateTime publishTime;
    /** 截止时间，早于当前即已过期 */
    private LocalDateTime deadlineTime;
    /** 跟进人（用户名）；取消跟进时需置空，故更新时总是写入 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String followedBy;
    /**
     * Same rule as followedBy. An updateById from an entity that never loaded this field also
     * writes NULL over the stored time, so load or copy both follow fields before updating.
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime followedTime;
    private Integer isDemo;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String typeLabel;
    @TableField(exist = false)
    private String statusLabel;
    @TableField(exist = false)
    private Boolean expired;
    @TableField(exist = false)
    private Boolean isRead;
}
