/*
 * Follow-up record data access: BaseMapper CRUD, a paged list filtered by customer, opportunity,
 * follow type and data scope, and a reminder lookup for one user over a date window that starts
 * today.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmFollowUp;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 跟进记录 Mapper
 */
@Mapper
public interface CrmFollowUpMapper extends BaseMapper<CrmFollowUp> {

    /**
     * Filters arrive as nullable Strings plus an Integer dataScope; unlike the task page there is
     * no ownerId filter.
     */
    IPage<CrmFollowUp> selectFollowUpPage(IPage<CrmFollowUp> page,
                                          @Param("customerId") String customerId,
                                          @Param("opportunityId") String opportunityId,
                                          @Param("followType") String followType,
                                          @Param("dataScope") Integer dataScope,
                                          @Param("deptId") String deptId);

    /** 查询需提醒的跟进记录（按用户、今天及之后 days 天范围） */
    List<CrmFollowUp> selectRemindFollowUps(@Param("userId") String userId, @Param("today") LocalDate today, @Param("days") int days);
}
