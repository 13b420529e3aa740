/*
 * Gives MyBatis-Plus generic CRUD access to SysUserRole rows through the inherited BaseMapper
 * methods.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.SysUserRole;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysUserRoleMapper extends BaseMapper<SysUserRole> {
}
