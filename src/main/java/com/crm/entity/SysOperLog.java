/*
 * Maps one row of sys_oper_log through MyBatis-Plus annotations: a database-generated
 * auto-increment id, the operator username and operation type, and a creation time that is filled
 * in on insert.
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
 * 系统操作日志实体（自增ID，分页按ID倒序即最新在前）
 */
@Data
@TableName("sys_oper_log")
public class SysOperLog {

    @TableId(type = IdType.AUTO)
    private Long id;
    /** 操作人用户名 */
    private String operUsername;
    /** 操作类型 */
    private String operType;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
}
