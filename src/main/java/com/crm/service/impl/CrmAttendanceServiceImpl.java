/*
 * Records daily attendance for each user and reads it back, keeping at most one attendance row per
 * user and day. sign() reads the face-check switch and start-of-work time from the settings row
 * with id 1, finds or creates today's row, and fills in either the sign-in or the sign-out half
 * with its status. The paging, per-day, per-month and statistics readers all pass raw status codes
 * through statusLabel so callers get display text next to the code. getConfig exposes the same two
 * settings with the same defaults that sign() applies.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmAttendance;
import com.crm.entity.SysSetting;
import com.crm.mapper.CrmAttendanceMapper;
import com.crm.mapper.SysSettingMapper;
import com.crm.service.CrmAttendanceService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmAttendanceServiceImpl implements CrmAttendanceService {

    /**
     * Expects a two-digit hour, so a stored value such as 9:00 fails to parse in parseWorkTime and
     * falls back to 09:00.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");

    private final CrmAttendanceMapper attendanceMapper;
    private final SysSettingMapper settingMapper;

    public CrmAttendanceServiceImpl(CrmAttendanceMapper attendanceMapper, SysSettingMapper settingMapper) {
        this.attendanceMapper = attendanceMapper;
        this.settingMapper = settingMapper;
    }

    @Override
    public IPage<CrmAttendance> getAttendancePage(int pageNum, int pageSize, String userId, String keyword,
                                                  String status, String startDate, String endDate) {
        Page<CrmAttendance> page = new Page<>(pageNum, pageSize);
        // Filtering and paging happen in the mapper query; labels are added afterwards, only to
        // the rows of the returned page.
        IPage<CrmAttendance> result = attendanceMapper.selectAttendancePage(page, userId, keyword, status, startDate, endDate);
        for (CrmAttendance a : result.getRecords()) {
            a.setStatusLabel(statusLabel(a.getStatus()));
        }
        return result;
    }

    @Override
    public CrmAttendance getByUserAndDate(String userId, String date) {
        // A null user or blank date returns null without querying; the date must be ISO
        // yyyy-MM-dd, or LocalDate.parse throws.
        if (userId == null || !StringUtils.hasText(date)) return null;
        LambdaQueryWrapper<CrmAttendance> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CrmAttendance::getUserId, userId)
                .eq(CrmAttendance::getAttendanceDate, LocalDate.parse(date))
                .last("LIMIT 1");
        CrmAttendance a = attendanceMapper.selectOne(wrapper);
        if (a != null) a.setStatusLabel(statusLabel(a.getStatus()));
        return a;
    }

    @Override
    public List<CrmAttendance> getMonthList(String userId, String month) {
        // A null user or blank month gives an empty list rather than null.
        if (userId == null || !StringUtils.hasText(month)) return new ArrayList<>();
        String start = month + "-01";
        // The month must be yyyy-MM so that appending -01 forms a parseable date; the end is that
        // month's last day, e.g. day 30 for a 30-day month or 29 for a leap-year February, and
        // both bounds are inclusive.
        String end = LocalDate.parse(start).withDayOfMonth(LocalDate.parse(start).lengthOfMonth()).toString();
        LambdaQueryWrapper<CrmAttendance> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CrmAttendance::getUserId, userId)
                .ge(CrmAttendance::getAttendanceDate, start)
                .le(CrmAttendance::getAttendanceDate, end)
                .orderByDesc(CrmAttendance::getAttendanceDate);
        List<CrmAttendance> list = attendanceMapper.selectList(wrapper);
        for (CrmAttendance a : list) {
            a.setStatusLabel(statusLabel(a.getStatus()));
        }
        return list;
    }

    @Override
    public CrmAttendance sign(String userId, String type, String faceImage, String address) {
        if (userId == null) {
            throw new BusinessException("用户信息不存在，请重新登录");
        }

        // With no settings row or null fields, the face check is off and the start of work is
        // 09:00.
        SysSetting setting = settingMapper.selectById(1L);
        boolean faceEnabled = setting != null && setting.getAttendanceFaceEnabled() != null && setting.getAttendanceFaceEnabled() == 1;
        String workTime = setting != null && StringUtils.hasText(setting.getAttendanceWorkTime())
                ? setting.getAttendanceWorkTime() : "09:00";

        if (faceEnabled && !StringUtils.hasText(faceImage)) {
            throw new BusinessException("请先完成人脸核验再签到");
        }

        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();

        LambdaQueryWrapper<CrmAttendance> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CrmAttendance::getUserId, userId)
                .eq(CrmAttendance::getAttendanceDate, today)
                .last("LIMIT 1");
        // A row can already exist for today without a sign-in time; the sign-in branch fills that
        // row instead of inserting a second one.
        CrmAttendance record = attendanceMapper.selectOne(wrapper);

        // Any type other than "out", including null, is treated as a sign-in.
        boolean isSignIn = !"out".equals(type);

        if (isSignIn) {
            if (record == null) {
                record = new CrmAttendance();
                record.setUserId(userId);
                record.setAttendanceDate(today);
                record.setSignInTime(now);
                record.setSignInFace(faceImage);
                record.setSignInAddress(address);
                record.setFaceVerified(faceEnabled ? 1 : 0);
                LocalTime limit = parseWorkTime(workTime);
                // Late only when strictly after the limit: with limit 09:00, signing at 09:00:00
                // is normal and signing at 09:00:30 is late.
                record.setStatus(now.toLocalTime().isAfter(limit) ? "late" : "normal");
                attendanceMapper.insert(record);
            } else {
                // A second sign-in on the same day is rejected, so the first sign-in time and
                // status are never overwritten.
                if (record.getSignInTime() != null) {
                    throw new BusinessException("今日已完成签到");
                }
                record.setSignInTime(now);
                record.setSignInFace(faceImage);
                record.setSignInAddress(address);
                record.setFaceVerified(faceEnabled ? 1 : 0);
                LocalTime limit = parseWorkTime(workTime);
                record.setStatus(now.toLocalTime().isAfter(limit) ? "late" : "normal");
                attendanceMapper.updateById(record);
            }
        } else {
            // A sign-out needs a sign-in earlier the same day and can happen only once.
            if (record == null || record.getSignInTime() == null) {
                throw new BusinessException("请先完成签到再签退");
            }
            if (record.getSignOutTime() != null) {
                throw new BusinessException("今日已完成签退");
            }
            record.setSignOutTime(now);
            record.setSignOutFace(faceImage);
            // The verified flag can be raised at sign-out but is never cleared here.
            if (faceEnabled) {
                record.setFaceVerified(1);
            }
            // Only a normal record can turn early, using a fixed 18:00 cutoff rather than a
            // setting: a normal sign-out at 17:30 becomes early, while 18:00 stays normal and a
            // late record stays late.
            if ("normal".equals(record.getStatus()) && now.toLocalTime().isBefore(LocalTime.of(18, 0))) {
                record.setStatus("early");
            }
            attendanceMapper.updateById(record);
        }

        // The label is computed after the last status change, so it matches what was just saved.
        record.setStatusLabel(statusLabel(record.getStatus()));
        return record;
    }

    @Override
    public List<Map<String, Object>> getStatusStat(String userId, String startDate, String endDate) {
        List<Map<String, Object>> list = attendanceMapper.selectStatusStat(userId, startDate, endDate);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> m : list) {
            Map<String, Object> item = new HashMap<>();
            // The mapper rows carry "name" and "value" keys; a null name becomes the text "null"
            // through String.valueOf and passes through statusLabel unchanged.
            item.put("name", statusLabel(String.valueOf(m.get("name"))));
            item.put("value", m.get("value"));
            result.add(item);
        }
        return result;
    }

    @Override
    public void deleteAttendance(String id) {
        // There is no existence check; deleting an unknown id simply affects no rows.
        attendanceMapper.deleteById(id);
    }

    @Override
    public Map<String, Object> getConfig() {
        // Uses the same defaults as sign(), face check 0 and 09:00, so the client sees the rules
        // actually applied.
        Map<String, Object> config = new HashMap<>();
        SysSetting setting = settingMapper.selectById(1L);
        config.put("faceEnabled", setting != null && setting.getAttendanceFaceEnabled() != null
                ? setting.getAttendanceFaceEnabled() : 0);
        config.put("workTime", setting != null && StringUtils.hasText(setting.getAttendanceWorkTime())
                ? setting.getAttendanceWorkTime() : "09:00");
        return config;
    }

    /**
     * Any parse failure, including null or malformed text, yields 09:00 instead of an error.
     */
    private LocalTime parseWorkTime(String workTime) {
        try {
            return LocalTime.parse(workTime, TIME_FMT);
        } catch (Exception e) {
            return LocalTime.of(9, 0);
        }
    }

    /**
     * A null status shows as "-"; codes other than the three known ones are returned as they are.
     */
    private String statusLabel(String status) {
        if (status == null) return "-";
        return switch (status) {
            case "normal" -> "正常";
            case "late" -> "迟到";
            case "early" -> "早退";
            default -> status;
        };
    }
}
