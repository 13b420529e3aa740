/*
 * Maps crm_notice: a notice or announcement with content, a priority, a draft, published or
 * cancelled status, a pin-to-top flag, its publisher and its publish time. The three label fields
 * hold display text and have no columns.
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
 * 通知公告实体
 */
@Data
@TableName("crm_notice")
public class CrmNotice {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String title;
    private String content;
    /** 类型：notice 通知 / announcement 公告 */
    private String noticeType;
    /** 优先级：high / medium / low */
    private String priority;
    /** 状态：draft / published / cancelled */
    private String status;
    /** 是否置顶：1-是 0-否 */
    private Integer isTop;
    private String publisherId;
    private LocalDateTime publishTime;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String noticeTypeLabel;
    @TableField(exist = false)
    private String statusLabel;
    @TableField(exist = false)
    private String priorityLabel;
}
