/*
 * Records that a user has read an opportunity, keyed by userId and opportunityId. Only createTime
 * is auto-filled. There is no logical-delete column, so deleting a row removes it physically.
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
 * 采集商机已读记录实体（用户 + 商机唯一）
 */
@Data
@TableName("crm_business_opportunity_read")
public class CrmBusinessOpportunityRead {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String userId;
    private String opportunityId;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
}
