/*
 * Message record data access: BaseMapper CRUD plus a paged search by channel, status and keyword.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmMessage;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 消息记录 Mapper
 */
@Mapper
public interface CrmMessageMapper extends BaseMapper<CrmMessage> {

    IPage<CrmMessage> selectMessagePage(Page<CrmMessage> page,
                                        @Param("channel") String channel,
                                        @Param("status") String status,
                                        @Param("keyword") String keyword);
}
