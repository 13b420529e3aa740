/*
 * Gives MyBatis-Plus generic CRUD access to SysDictType rows through the inherited BaseMapper
 * methods.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.SysDictType;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDictTypeMapper extends BaseMapper<SysDictType> {
}
