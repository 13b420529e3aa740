/*
 * MyBatis-Plus mapper for SysUser that adds named queries to the inherited CRUD. It covers paged
 * user search, single-user lookup by username or phone, and per-user role, menu, permission and
 * data-scope lookups. The @Param names are the keys the mapped statements use to bind arguments.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.SysUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysUserMapper extends BaseMapper<SysUser> {

    IPage<SysUser> selectUserPage(IPage<SysUser> page,
                                   @Param("username") String username,
                                   @Param("realName") String realName);

    SysUser findByUsername(@Param("username") String username);

    SysUser findByPhone(@Param("phone") String phone);

    List<String> findRolesByUserId(@Param("userId") String userId);

    List<String> findMenuIdsByUserId(@Param("userId") String userId);

    List<String> findPermsByUserId(@Param("userId") String userId);

    /**
     * Unlike the other permission lookups, this one takes no user id.
     */
    List<String> findAllButtonPerms();

    Integer findMaxDataScopeByUserId(@Param("userId") String userId);
}
