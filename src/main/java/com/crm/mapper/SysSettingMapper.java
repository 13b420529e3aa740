/*
 * MyBatis-Plus mapper giving SysSetting entities inherited generic CRUD and paging queries.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.SysSetting;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysSettingMapper extends BaseMapper<SysSetting> {
}
