/*
 * Maps crm_message, one row per sent message: the channel, the template it came from by both id
 * and code, the receiver, title, content, business type, outcome, failure reason and send time.
 * How receiver is read depends on channel: a phone number for SMS, an address for email, a user id
 * for site messages. channelLabel and statusLabel have no columns.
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
 * 消息发送记录实体（短信 / 邮件 / 站内信）
 */
@Data
@TableName("crm_message")
public class CrmMessage {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /** 渠道：sms / email / site */
    private String channel;
    private String templateId;
    private String templateCode;
    /** 接收方：手机号 / 邮箱 / 用户ID */
    private String receiver;
    private String title;
    private String content;
    /** 业务类型 */
    private String bizType;
    /** 状态：success / fail */
    private String status;
    private String failReason;
    private LocalDateTime sendTime;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String channelLabel;
    @TableField(exist = false)
    private String statusLabel;
}
