/*
 * Maps knowledge_qa: one local question-and-answer entry with a category, a keywords string, an
 * enabled flag and a hit counter. Deletion is logical and the deleted column is hidden from JSON.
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
 * 本地知识库问答条目实体
 */
@Data
@TableName("knowledge_qa")
public class KnowledgeQa {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String question;
    private String answer;
    private String category;
    /** 关键词（逗号、顿号或空白分隔） */
    private String keywords;
    /** 是否启用：1-是 0-否 */
    private Integer enabled;
    /** 命中次数 */
    private Integer hitCount;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
