/*
 * One signing record per signer of a contract: who signs, on which side, the signing link, a
 * pending or signed status, when and from which IP. Unlike most entities here it has no deleted
 * column, so deletes remove rows physically.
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
 * 合同签署记录实体
 */
@Data
@TableName("crm_contract_sign")
public class CrmContractSign {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String contractId;
    private String signerName;
    private String signerPhone;
    /** 签署方：customer-客户 … */
    private String signType;
    private String signUrl;
    /** 状态：pending-待签 signed-已签 */
    private String status;
    private LocalDateTime signedTime;
    /** 签署时的IP */
    private String ip;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
