/*
 * Serves the operation log: filtered, paged queries, fire-and-forget inserts and a full wipe, all
 * through the inherited MyBatis-Plus service and base mapper.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.crm.common.BusinessException;
import com.crm.common.PageResult;
import com.crm.entity.SysOperLog;
import com.crm.mapper.SysOperLogMapper;
import com.crm.service.SysOperLogService;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 系统操作日志服务实现。
 */
@Service
public class SysOperLogServiceImpl extends ServiceImpl<SysOperLogMapper, SysOperLog> implements SysOperLogService {

    @Override
    public PageResult<SysOperLog> pageLog(long pageNum, long pageSize, String username,
                                          String operType, String startTime, String endTime) {
        LambdaQueryWrapper<SysOperLog> wrapper = new LambdaQueryWrapper<>();
        // Each condition is added only when its text is non-blank; the username matches as a
        // substring, and the end bound gets 23:59:59 appended so a day-only value covers that
        // whole day. Newest ids come first.
        wrapper.like(StringUtils.hasText(username), SysOperLog::getOperUsername, username)
               .eq(StringUtils.hasText(operType), SysOperLog::getOperType, operType)
               .ge(StringUtils.hasText(startTime), SysOperLog::getCreateTime, startTime)
               .le(StringUtils.hasText(endTime), SysOperLog::getCreateTime, endTime + " 23:59:59")
               .orderByDesc(SysOperLog::getId);

        Page<SysOperLog> page = page(new Page<>(pageNum, pageSize), wrapper);
        return new PageResult<>(page.getRecords(), page.getTotal(), (int) pageNum, (int) pageSize);
    }

    @Override
    public void saveLog(SysOperLog log) {
        // 日志写入失败不影响业务
        try {
            save(log);
        } catch (Exception ignored) {}
    }

    @Override
    public void clearLog() {
        try {
            // A null wrapper carries no condition, so every log row is deleted; any failure is
            // rethrown as a BusinessException carrying the cause message.
            baseMapper.delete(null);
        } catch (Exception e) {
            throw new BusinessException("清空日志失败：" + e.getMessage());
        }
    }
}
