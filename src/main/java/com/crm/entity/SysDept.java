/*
 * Maps sys_dept: one department in a tree, where each row names its parent by parentId and
 * top-level departments use "0". Generated ids are 32-character UUID strings, so "0" never matches
 * a real department id.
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
 * 部门实体
 */
@Data
@TableName("sys_dept")
public class SysDept {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /** 上级部门ID，顶级为 0 */
    private String parentId;
    private String deptName;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
