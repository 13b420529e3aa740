/*
 * Maps one row of the crm_opportunity table through MyBatis-Plus, with Lombok generating
 * accessors, equals, hashCode and toString. Fields marked exist = false carry display or
 * request-only values that are never stored in the table.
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
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("crm_opportunity")
public class CrmOpportunity {

    /**
     * MyBatis-Plus assigns a UUID string id on insert when this is left null.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String oppName;
    private String customerId;
    private String customerName;
    private String customerCode;
    private String contactId;
    private BigDecimal estimatedAmount;
    private String stage;
    private Integer probability;
    private LocalDate expectedClose;
    private String source;
    private String description;
    private Integer released;
    private String ownerId;
    /**
     * Marked for MyBatis-Plus auto-fill on insert only; updateTime below is filled on both insert
     * and update.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    /**
     * Logical-delete flag: MyBatis-Plus turns deletes into updates of this column and filters
     * deleted rows from queries; it is left out of JSON.
     */
    @TableLogic
    @JsonIgnore
    private Integer deleted;
    private Integer isDemo;

    @TableField(exist = false)
    private String contactName;
    @TableField(exist = false)
    private CrmContact contact;
    /**
     * Unlike its neighbours, contactInfo has no exist = false, so it is a stored column.
     */
    private String contactInfo;

    /** 跳过查重 */
    @TableField(exist = false)
    private Boolean skipDuplicateCheck;
    /** 名称添加后缀 */
    @TableField(exist = false)
    private Boolean appendSuffix;
    @TableField(exist = false)
    private String ownerName;
    @TableField(exist = false)
    private String stageLabel;
}
