/*
 * Maps crm_task: a follow-up task for a customer with a title, priority, status, owner, due and
 * reminder times, a reminded flag and a completion time. priorityLabel and statusLabel are display
 * text with no columns.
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
 * 跟进任务实体
 */
@Data
@TableName("crm_task")
public class CrmTask {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String taskTitle;
    private String customerId;
    /** 优先级：high / medium / low */
    private String priority;
    /** 状态：pending / doing / completed / cancelled */
    private String status;
    /** 负责人ID */
    private String ownerId;
    /** 截止时间 */
    private LocalDateTime dueTime;
    /** 提醒时间 */
    private LocalDateTime remindTime;
    /** 是否已提醒：1-是 0-否 */
    private Integer reminded;
    /** 完成时间（取消完成时需置空，故更新时总是写入） */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime completeTime;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String priorityLabel;
    @TableField(exist = false)
    private String statusLabel;
}
