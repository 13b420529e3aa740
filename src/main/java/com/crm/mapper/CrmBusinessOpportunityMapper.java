/*
 * Gives create, read, update and delete access to opportunity records through inherited BaseMapper
 * methods only.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.CrmBusinessOpportunity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CrmBusinessOpportunityMapper extends BaseMapper<CrmBusinessOpportunity> {

}
