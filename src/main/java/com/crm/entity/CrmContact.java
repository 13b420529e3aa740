/*
 * Maps crm_contact: one contact person of a customer, with phone, WeChat, email and a
 * decision-maker flag. customerName is not stored in crm_contact. deleted supports logical
 * deletion and is left out of JSON output.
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

import lombok.Data;

/**
 * 客户联系人实体
 */
@Data
@TableName("crm_contact")
public class CrmContact {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /**
     * Holds the id of the owning CrmCustomer, whose contacts list holds objects of this type.
     */
    private String customerId;
    private String contactName;
    private String phone;
    private String wechat;
    private String email;
    /** 是否关键决策人：1-是 0-否 */
    private Integer isDecision;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String customerName;
}
