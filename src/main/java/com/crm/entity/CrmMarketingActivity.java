/*
 * Maps crm_marketing_activity: a named activity with a type, a channel, a status and an owner,
 * each stored as a short code. The three label fields have no columns and hold display text for
 * those codes, so they are null on rows read straight from the table.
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
 * 营销活动实体
 */
@Data
@TableName("crm_marketing_activity")
public class CrmMarketingActivity {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String activityName;
    /** 类型：promotion / new_product / rebate / exhibition / ad */
    private String activityType;
    /** 渠道：offline / online / telemarketing / email / sms */
    private String channel;
    /** 状态：planning / ongoing / completed / cancelled */
    private String status;
    /**
     * A user id, like ownerId on CrmCustomer and CrmTask.
     */
    private String ownerId;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String activityTypeLabel;
    @TableField(exist = false)
    private String channelLabel;
    @TableField(exist = false)
    private String statusLabel;
}
