/*
 * Maps the feedback table: free-text feedback, an optional contact, a read or handled status and a
 * reply. The submitter's id, username and real name are stored on the row itself. Unlike the other
 * entities, its id is a database auto-increment Long, not a UUID string.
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
 * 系统意见反馈实体（匿名提交时用户字段为空）
 */
@Data
@TableName("feedback")
public class Feedback {

    /**
     * With IdType.AUTO the id is null before insert. The database generates it, and MyBatis-Plus
     * writes it back to the object after the insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String content;
    /** 联系方式 */
    private String contact;
    /** 状态：0-未读 1-已读/已处理 */
    private Integer status;
    private String reply;
    private String userId;
    private String username;
    private String realName;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
