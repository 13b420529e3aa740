/*
 * Maps crm_message_template: a reusable message for the sms, email or site channel, with a title,
 * a body that may hold placeholders, a business type and an enabled or disabled status.
 * templateCode identifies it, and CrmMessage rows keep both the id and the code of the template
 * they used. channelLabel is a display field with no column.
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
 * 消息模板实体（内容支持 ${变量}）
 */
@Data
@TableName("crm_message_template")
public class CrmMessageTemplate {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /** 模板编码（唯一） */
    private String templateCode;
    private String templateName;
    /** 渠道：sms / email / site */
    private String channel;
    private String title;
    private String content;
    /** 业务类型 */
    private String bizType;
    /** 状态：enabled / disabled */
    private String status;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String channelLabel;
}
