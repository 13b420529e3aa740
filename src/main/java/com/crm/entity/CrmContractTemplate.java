/*
 * Maps crm_contract_template, which holds only a template name besides the audit columns. Ids are
 * UUID strings set on insert, and the timestamps are filled automatically. Deleting only sets the
 * deleted flag, which JSON output leaves out.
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
 * 合同模板实体
 */
@Data
@TableName("crm_contract_template")
public class CrmContractTemplate {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String name;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
