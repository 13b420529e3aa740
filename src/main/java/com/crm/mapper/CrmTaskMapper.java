package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmTask;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 任务 Mapper
 */
@Mapper
public interface CrmTaskMapper extends BaseMapper<CrmTask> {

    /**
     * 分页查询任务
     */
    IPage<CrmTask> selectTaskPage(IPage<CrmTask> page,
                                  @Param("taskTitle") String taskTitle,
                                  @Param("status") String status,
                                  @Param("priority") String priority,
                                  @Param("customerId") String customerId,
                                  @Param("ownerId") String ownerId,
                                  @Param("dataScope") Integer dataScope,
                                  @Param("deptId") String deptId);

    /** 查询需要提醒的任务（按用户、今天及之后 days 天范围） */
    List<CrmTask> selectRemindTasks(@Param("userId") String userId, @Param("today") LocalDate today, @Param("days") int days);

    /** 统计待办任务数 */
    long countPendingTasks(@Param("userId") String userId);
}
