/*
 * Maps crm_crawl_source: a configured source for collecting business opportunities, with its name,
 * type and endpoint URL and an enabled flag. enabled is an Integer 1/0 rather than a Boolean, so a
 * null value is neither on nor off and callers must choose how to treat it.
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
 * 商机采集数据源实体
 */
@Data
@TableName("crm_crawl_source")
public class CrmCrawlSource {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String sourceName;
    /** 数据源类型；custom-自定义（须填接口地址） */
    private String sourceType;
    /** 接口地址 */
    private String baseUrl;
    /** 是否启用：1-是 0-否 */
    private Integer enabled;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;
}
