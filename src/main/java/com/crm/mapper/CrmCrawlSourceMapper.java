package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.CrmCrawlSource;

/**
 * 采集来源 Mapper
 */
public interface CrmCrawlSourceMapper extends BaseMapper<CrmCrawlSource> {
}
