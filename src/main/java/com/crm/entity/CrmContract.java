/*
 * Maps crm_contract: a contract for a customer with an amount, an owner, a lifecycle status,
 * e-signature progress and SMS notice tracking. opportunityId links back to the sales lead it came
 * from. customerName and ownerName are display fields with no columns.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 合同实体
 */
@Data
@TableName("crm_contract")
public class CrmContract {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /** 合同编号：HT + 时间戳 */
    private String contractNo;
    private String contractName;
    private String customerId;
    /** 来源销售线索ID（赢单自动生成时） */
    private String opportunityId;
    /**
     * BigDecimal keeps the amount exact. Compare amounts with compareTo, since equals also checks
     * scale: 100.0 and 100.00 are not equal under equals.
     */
    private BigDecimal amount;
    /** 合同状态：draft-草稿 … */
    private String status;
    private String ownerId;
    /** 签署状态：signing-签署中 signed-已签署 */
    private String signStatus;
    private String signUrl;
    private LocalDateTime signedTime;
    /** 短信通道 */
    private String smsChannel;
    /** 是否已发短信通知：1-是 0-否 */
    private Integer smsSent;
    private LocalDateTime smsSendTime;
    private Integer isDemo;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String customerName;
    @TableField(exist = false)
    private String ownerName;
}
