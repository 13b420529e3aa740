/*
 * Integration test for the operation log. It saves four entries with fixed create times and checks
 * filtering by username, type and date, newest-first order, paging, and clearing.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.crm.IntegrationTest;
import com.crm.common.PageResult;
import com.crm.entity.SysOperLog;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SysOperLogServiceTest extends IntegrationTest {

    @Autowired SysOperLogService logService;

    @Test
    void logsFilteredByUserTypeAndDatesNewestFirstAndCleared() {
        Long a1 = log("oplog7_a", "登录", "2024-01-05T09:00"), a2 = log("oplog7_a", "修改", "2024-02-10T18:30"),
             a3 = log("oplog7_a", "登录", "2024-02-20T08:00"), b1 = log("oplog7_b", "登录", "2024-02-10T10:00");
        assertEquals(List.of(a3, a2, a1), ids(logService.pageLog(1, 10, "oplog7_a", null, null, null)));
        assertEquals(List.of(a3, a1), ids(logService.pageLog(1, 10, "oplog7_a", "登录", null, null)));
        // oplog7 matches both usernames, so the username filter is a partial match. The end date
        // covers its whole day, because both entries logged later on that day are returned.
        assertEquals(List.of(b1, a2), ids(logService.pageLog(1, 10, "oplog7", null, "2024-02-01", "2024-02-10")));
        // Page 2 of size 2 holds the third and fourth newest of the four entries, a2 and a1, while
        // the total still reports 4.
        PageResult<SysOperLog> page = logService.pageLog(2, 2, "oplog7", null, null, null);
        assertEquals(4, page.getTotal());
        assertEquals(List.of(a2, a1), ids(page));
        logService.clearLog();
        // clearLog is expected to empty the log completely, so an unfiltered page totals 0.
        assertEquals(0, logService.pageLog(1, 10, null, null, null, null).getTotal());
    }

    /**
     * The create time is set before saveLog, and the date filters and ordering above rely on it
     * being kept.
     */
    private Long log(String username, String type, String time) {
        SysOperLog l = new SysOperLog();
        l.setOperUsername(username);
        l.setOperType(type);
        l.setCreateTime(LocalDateTime.parse(time));
        logService.saveLog(l);
        return l.getId();
    }

    private static List<Long> ids(PageResult<SysOperLog> page) {
        return page.getRecords().stream().map(SysOperLog::getId).toList();
    }
}
