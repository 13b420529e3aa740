package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmMarketingActivity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 营销活动 Mapper
 */
@Mapper
public interface CrmMarketingActivityMapper extends BaseMapper<CrmMarketingActivity> {

    /**
     * 分页查询营销活动
     */
    IPage<CrmMarketingActivity> selectActivityPage(
            IPage<CrmMarketingActivity> page,
            @Param("activityName") String activityName,
            @Param("activityType") String activityType,
            @Param("channel") String channel,
            @Param("status") String status,
            @Param("ownerId") String ownerId,
            @Param("dataScope") Integer dataScope,
            @Param("deptId") String deptId);
}
