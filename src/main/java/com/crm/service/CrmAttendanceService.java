/*
 * Declares attendance operations: paged listing filtered by user, keyword, status and a date
 * range, lookup by user and date, one month's records, signing with a type, face image and
 * address, per-status statistics over a date range, deletion, and reading a config map.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmAttendance;

import java.util.List;
import java.util.Map;

public interface CrmAttendanceService {

    IPage<CrmAttendance> getAttendancePage(int pageNum, int pageSize, String userId, String keyword,
                                            String status, String startDate, String endDate);

    CrmAttendance getByUserAndDate(String userId, String date);

    List<CrmAttendance> getMonthList(String userId, String month);

    CrmAttendance sign(String userId, String type, String faceImage, String address);

    List<Map<String, Object>> getStatusStat(String userId, String startDate, String endDate);

    void deleteAttendance(String id);

    Map<String, Object> getConfig();
}
