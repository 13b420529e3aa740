/*
 * Maps a role row of sys_role for MyBatis-Plus, with a generated string id, a data-scope code and
 * timestamps that are filled in automatically; rows are soft-deleted through a logic-delete flag.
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
 * 角色实体
 */
@Data
@TableName("sys_role")
public class SysRole {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String roleName;
    /** 角色标识，如 admin */
    private String roleKey;
    /** 数据范围：1-全部 2-本部门 3-仅本人 */
    private Integer dataScope;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    /**
     * Marked for logical deletion, so MyBatis-Plus deletes set this flag instead of removing the
     * row, and JSON output leaves it out.
     */
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
