package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.CrmContractSign;

import org.apache.ibatis.annotations.Mapper;

/**
 * 合同签署 Mapper
 */
@Mapper
public interface CrmContractSignMapper extends BaseMapper<CrmContractSign> {
}
