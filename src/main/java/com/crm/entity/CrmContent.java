/*
 * Maps crm_content: a marketing post with a title, one target platform, a draft or published
 * status, the creator's id, and a text column recording publishing per platform. platformLabel and
 * statusLabel carry display text and have no columns.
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
 * 营销图文内容实体
 */
@Data
@TableName("crm_content")
public class CrmContent {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String title;
    /** 目标平台：xiaohongshu / zhihu / csdn */
    private String platform;
    /** 状态：draft 草稿 / published 已发布 */
    private String status;
    /** 各平台发布情况（JSON：平台 → status、url、time） */
    private String publishStatus;
    /** 创建人ID */
    private String createBy;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String platformLabel;
    @TableField(exist = false)
    private String statusLabel;
}
