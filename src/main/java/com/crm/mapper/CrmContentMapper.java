/*
 * Marketing content data access: BaseMapper CRUD plus one filtered list query.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.CrmContent;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 营销内容 Mapper
 */
@Mapper
public interface CrmContentMapper extends BaseMapper<CrmContent> {

    List<CrmContent> selectContentList(@Param("title") String title, @Param("platform") String platform, @Param("status") String status,
                                       @Param("dataScope") Integer dataScope, @Param("deptId") String deptId, @Param("userId") String userId);
}
