/*
 * MyBatis-Plus mapper giving KnowledgeQa entities inherited generic CRUD and paging queries.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.KnowledgeQa;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface KnowledgeQaMapper extends BaseMapper<KnowledgeQa> {
}
