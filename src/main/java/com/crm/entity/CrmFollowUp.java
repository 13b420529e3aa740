/*
 * Maps crm_follow_up: one follow-up entry on a customer and optionally a sales lead, recording how
 * it happened, what was said, by whom and when to follow up next. Stage changes are logged as
 * entries as well. customerName and followUserName have no columns.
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
 * 跟进记录实体
 */
@Data
@TableName("crm_follow_up")
public class CrmFollowUp {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String customerId;
    /** 销售线索ID */
    private String opportunityId;
    /** 跟进方式：phone-电话 stage-阶段变更 … */
    private String followType;
    /** 跟进内容；阶段变更记录为 STAGE:阶段 */
    private String content;
    /** 跟进人（用户ID） */
    private String followUser;
    /** 下次跟进时间，用于提醒 */
    private LocalDateTime nextFollowTime;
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
    private String followUserName;
}
