/*
 * MyBatis-Plus mapper giving SysDictData entities inherited generic CRUD and paging queries.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.SysDictData;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDictDataMapper extends BaseMapper<SysDictData> {
}
