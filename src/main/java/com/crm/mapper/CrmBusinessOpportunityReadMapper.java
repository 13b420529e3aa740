/*
 * Maps per-user read markers for opportunities and adds an unread count beside the inherited
 * BaseMapper operations.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.entity.CrmBusinessOpportunityRead;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CrmBusinessOpportunityReadMapper extends BaseMapper<CrmBusinessOpportunityRead> {

    /**
     * Counts opportunities with deleted = 0 that have no read row for the given user, so marking
     * one read lowers the count by one and duplicate read rows change nothing.
     */
    @Select("SELECT COUNT(*) FROM crm_business_opportunity o " +
            "WHERE o.deleted = 0 " +
            "AND NOT EXISTS (" +
            "  SELECT 1 FROM crm_business_opportunity_read r " +
            "  WHERE r.opportunity_id = o.id AND r.user_id = #{userId}" +
            ")")
    long countUnread(@Param("userId") String userId);
}
