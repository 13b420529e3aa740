package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.CrmContractTemplate;

import org.apache.ibatis.annotations.Mapper;

/**
 * 合同模板 Mapper
 */
@Mapper
public interface CrmContractTemplateMapper extends BaseMapper<CrmContractTemplate> {
}
