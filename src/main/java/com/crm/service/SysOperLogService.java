/*
 * Declares operation log paging with username, type and time-range filters, saving a single entry,
 * and clearing all entries.
 */
package com.crm.service;

import com.crm.common.PageResult;
import com.crm.entity.SysOperLog;

/**
 * 系统操作日志服务
 */
public interface SysOperLogService {

    PageResult<SysOperLog> pageLog(long pageNum, long pageSize, String username,
                                   String operType, String startTime, String endTime);

    void saveLog(SysOperLog log);

    void clearLog();
}
