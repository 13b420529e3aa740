/*
 * Maps a user row of sys_user for MyBatis-Plus, with a generated string id, timestamps filled in
 * on insert and update, and a logic-delete flag hidden from JSON. The password can be set from
 * incoming JSON but is never written out, and roleIds travels with the entity without being a
 * table column.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 系统用户实体
 */
@Data
@TableName("sys_user")
public class SysUser {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String username;
    /** BCrypt 密码，只写不读 */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private String realName;
    private String deptId;
    private String phone;
    private String email;
    private String avatar;
    /** 状态：1-启用 0-禁用 */
    private Integer status;
    /** 账号有效期，null 为永久 */
    private LocalDate expireDate;
    /** 最后登录时间 */
    private LocalDateTime lastLogin;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    /**
     * Filled in on both insert and update, unlike createTime, which is set only on insert.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    /** 角色ID列表 */
    @TableField(exist = false)
    private List<String> roleIds;
}
