package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmAttendance;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 考勤打卡 Mapper
 */
@Mapper
public interface CrmAttendanceMapper extends BaseMapper<CrmAttendance> {

    /**
     * 分页查询考勤记录（支持按用户、关键字、状态、日期区间过滤）
     */
    IPage<CrmAttendance> selectAttendancePage(Page<CrmAttendance> page,
                                              @Param("userId") String userId,
                                              @Param("keyword") String keyword,
                                              @Param("status") String status,
                                              @Param("startDate") String startDate,
                                              @Param("endDate") String endDate);

    /**
     * 状态分布统计
     */
    List<Map<String, Object>> selectStatusStat(@Param("userId") String userId,
                                               @Param("startDate") String startDate,
                                               @Param("endDate") String endDate);
}
