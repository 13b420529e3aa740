/*
 * Tests attendance sign-in and sign-out, whose status depends on the work time and face-check flag
 * in settings row "1". workTime writes those two columns and drops the "sys:setting" key. Each
 * test puts back "09:00" with face check off in a finally block. The first test signs a user in
 * and out, reads the record through the by-date, month, page and status-count queries, then
 * deletes it. The second covers late and early status, repeated and out-of-order signs, a missing
 * user and the face-check rule.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmAttendance;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;
import com.crm.utils.RedisService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmAttendanceServiceTest extends IntegrationTest {

    @Autowired
    CrmAttendanceService service;
    @Autowired
    SysSettingMapper settingMapper;
    @Autowired
    RedisService redisService;

    @Test
    void signInOutThenMonthPageStatsConfigAndDelete() {
        String today = LocalDate.now().toString();
        String u = "att6-user";
        // A work time of 23:59 makes any sign-in before midnight on time, so the status is normal.
        workTime("23:59", 0);
        try {
            assertEquals("23:59", service.getConfig().get("workTime"));
            CrmAttendance in = service.sign(u, "in", null, "考勤六号路");
            assertEquals("normal", in.getStatus());
            assertEquals("正常", in.getStatusLabel());
            service.sign(u, "out", null, null);
        } finally {
            workTime("09:00", 0);
        }
        // These reads happen after the settings are restored, against the record made above.
        CrmAttendance a = service.getByUserAndDate(u, today);
        assertNotNull(a.getSignOutTime());
        // The month is the "yyyy-MM" prefix of today's ISO date.
        assertEquals(1, service.getMonthList(u, today.substring(0, 7)).size());
        // The keyword is only part of the location given at sign-in, so the page filter matches on
        // a fragment.
        List<CrmAttendance> page = service.getAttendancePage(1, 10, u, "考勤六号", null, today, today).getRecords();
        assertEquals(1, page.size());
        assertEquals(a.getStatusLabel(), page.get(0).getStatusLabel());
        List<Map<String, Object>> stat = service.getStatusStat(u, today, today);
        assertEquals(1, stat.size());
        // The stat names a status by its label and counts it as a Number, read here as long.
        assertEquals(a.getStatusLabel(), stat.get(0).get("name"));
        assertEquals(1L, ((Number) stat.get(0).get("value")).longValue());

        service.deleteAttendance(a.getId());
        assertNull(service.getByUserAndDate(u, today));
    }

    @Test
    void lateEarlyRepeatsAndFaceCheck() {
        // A work time of 00:00 makes every sign-in late, and the record returned by sign-out keeps
        // that status.
        workTime("00:00", 0);
        try {
            assertEquals("late", service.sign("att6-late", "in", null, null).getStatus());
            assertEquals("late", service.sign("att6-late", "out", null, null).getStatus());
            workTime("23:59", 0);
            service.sign("att6-early", "in", null, null);
            // The expectation treats a sign-out before 18:00 as early, so the result depends on
            // the clock when the test runs.
            String expected = LocalTime.now().isBefore(LocalTime.of(18, 0)) ? "early" : "normal";
            assertEquals(expected, service.sign("att6-early", "out", null, null).getStatus());

            assertMessage("今日已完成签到", () -> service.sign("att6-early", "in", null, null));
            assertMessage("今日已完成签退", () -> service.sign("att6-early", "out", null, null));
            assertMessage("请先完成签到再签退", () -> service.sign("att6-none", "out", null, null));
            assertMessage("用户信息不存在，请重新登录", () -> service.sign(null, "in", null, null));
            // Face check now on: a sign-in without an image is refused, and one with any image is
            // marked faceVerified 1.
            workTime("23:59", 1);
            assertMessage("请先完成人脸核验再签到", () -> service.sign("att6-face", "in", null, null));
            assertEquals(1, service.sign("att6-face", "in", "data:img", null).getFaceVerified());
        } finally {
            workTime("09:00", 0);
        }
    }

    /**
     * Adapts the Runnable to assertThrows through a method reference.
     */
    private void assertMessage(String message, Runnable call) {
        assertEquals(message, assertThrows(BusinessException.class, call::run).getMessage());
    }

    /**
     * Writes both columns at once on row "1" and drops the cached settings so sign() sees them.
     */
    private void workTime(String time, int face) {
        settingMapper.update(null, new LambdaUpdateWrapper<SysSetting>().eq(SysSetting::getId, "1")
                .set(SysSetting::getAttendanceWorkTime, time).set(SysSetting::getAttendanceFaceEnabled, face));
        redisService.delete("sys:setting");
    }
}
