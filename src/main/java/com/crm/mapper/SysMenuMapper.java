/*
 * Gives MyBatis-Plus CRUD access to SysMenu rows and adds one query for the menus of a list of
 * role ids.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.SysMenu;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysMenuMapper extends BaseMapper<SysMenu> {

    List<SysMenu> findMenusByRoleIds(@Param("roleIds") List<String> roleIds);
}
