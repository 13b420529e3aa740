/*
 * Message template data access: BaseMapper CRUD plus a paged search whose channel, status and
 * keyword filters match the message record search.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmMessageTemplate;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 消息模板 Mapper
 */
@Mapper
public interface CrmMessageTemplateMapper extends BaseMapper<CrmMessageTemplate> {

    /**
     * Receives a Page and returns IPage, so callers get back the template rows for the requested
     * page.
     */
    IPage<CrmMessageTemplate> selectTemplatePage(Page<CrmMessageTemplate> page,
                                                 @Param("channel") String channel,
                                                 @Param("status") String status,
                                                 @Param("keyword") String keyword);
}
