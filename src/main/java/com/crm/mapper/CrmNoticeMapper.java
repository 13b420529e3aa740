/*
 * Notice data access: BaseMapper CRUD, a paged search, and an unpaged fetch of the latest
 * published notices capped by a caller-given count.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmNotice;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 公告 Mapper
 */
@Mapper
public interface CrmNoticeMapper extends BaseMapper<CrmNotice> {

    IPage<CrmNotice> selectNoticePage(Page<CrmNotice> page,
                                          @Param("keyword") String keyword,
                                          @Param("noticeType") String noticeType,
                                          @Param("status") String status,
                                          @Param("priority") String priority);

    /** 查询最新的已发布公告 */
    List<CrmNotice> selectLatestPublished(@Param("limit") int limit);
}
