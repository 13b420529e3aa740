/*
 * Maps sys_dict_data: one label and value entry of a dictionary. Entries are grouped by dictType,
 * which matches SysDictType.dictType rather than its id. sort orders entries within a type, and
 * status 1/0 switches an entry on or off.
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
 * 字典数据实体
 */
@Data
@TableName("sys_dict_data")
public class SysDictData {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /** 所属字典类型编码 */
    private String dictType;
    private String dictLabel;
    private String dictValue;
    private Integer sort;
    /** 状态：1-启用 0-停用 */
    private Integer status;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
