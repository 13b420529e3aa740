/*
 * Maps crm_customer: identity, contact and classification fields, a status, a deal stage and the
 * owning user. ownerName and contacts are not columns, so a plain selectById leaves them null.
 * contacts can carry the customer's CrmContact rows when code fills it.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 客户实体（负责人为空即在公海）
 */
@Data
@TableName("crm_customer")
public class CrmCustomer {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String customerName;
    /** 客户编号：C + yyyyMMdd + 4位流水号 */
    private String customerCode;
    private String customerLevel;
    private String customerSource;
    private String industry;
    /** 统一社会信用代码 */
    private String creditCode;
    private String phone;
    private String email;
    private String description;
    /** 状态：draft-草稿 active-活跃 … */
    private String status;
    /** 成交状态：A-D 跟进中 E-合作客户 F-放弃合作 */
    private String dealStatus;
    /** 负责人ID，为空表示在公海 */
    private String ownerId;
    private String createBy;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String ownerName;
    @TableField(exist = false)
    private List<CrmContact> contacts;
}
