/*
 * Takes in user feedback and serves it to an admin list with read, edit, delete and an unread
 * count. A submission passes field checks and then loads limits from the first system settings
 * row. It must then pass a per-IP sliding window held in this instance's memory, and then a
 * database check for the same content from the same username within recent hours. Only after all
 * of these is it inserted with status 0, the value getUnreadCount counts. String ids from callers
 * are parsed to Long, and a malformed id is reported as not found.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.Feedback;
import com.crm.entity.SysSetting;
import com.crm.entity.SysUser;
import com.crm.mapper.FeedbackMapper;
import com.crm.mapper.SysSettingMapper;
import com.crm.mapper.SysUserMapper;
import com.crm.service.FeedbackService;

import java.time.LocalDateTime;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 系统反馈Service实现
 */
@Service
public class FeedbackServiceImpl implements FeedbackService {

    private final FeedbackMapper feedbackMapper;
    private final SysUserMapper sysUserMapper;
    private final SysSettingMapper sysSettingMapper;

    /** 默认频率限制：每IP每窗口最多N条（设置缺失时兜底） */
    private static final int DEFAULT_RATE_LIMIT_MAX = 10;
    /** 默认频率窗口（分钟），设置缺失时兜底 */
    private static final int DEFAULT_RATE_LIMIT_WINDOW_MIN = 10;
    /** 默认去重时长（小时），设置缺失时兜底 */
    private static final int DEFAULT_DEDUPE_HOURS = 1;

    /** 每个IP最近的提交时间戳（毫秒） */
    private final Map<String, Deque<Long>> submitTimes = new ConcurrentHashMap<>();

    public FeedbackServiceImpl(FeedbackMapper feedbackMapper, SysUserMapper sysUserMapper,
                               SysSettingMapper sysSettingMapper) {
        this.feedbackMapper = feedbackMapper;
        this.sysUserMapper = sysUserMapper;
        this.sysSettingMapper = sysSettingMapper;
    }

    /** 频率限制配置快照（windowMs已由分换算为毫秒） */
    private static class Limits {
        final int maxPerWindow;
        final long windowMs;
        final int dedupeHours;

        Limits(int maxPerWindow, long windowMs, int dedupeHours) {
            this.maxPerWindow = maxPerWindow;
            this.windowMs = windowMs;
            this.dedupeHours = dedupeHours;
        }
    }

    /** 从系统设置读取频率限制配置，设置缺失或非法值回退到默认值 */
    private Limits loadLimits() {
        // Only the first settings row is used, and an empty table means every limit takes its
        // default.
        List<SysSetting> list = sysSettingMapper.selectList(null);
        SysSetting s = list.isEmpty() ? null : list.get(0);
        int max = (s != null && s.getFeedbackRateLimitMax() != null)
                ? s.getFeedbackRateLimitMax() : DEFAULT_RATE_LIMIT_MAX;
        int windowMin = (s != null && s.getFeedbackRateLimitWindow() != null)
                ? s.getFeedbackRateLimitWindow() : DEFAULT_RATE_LIMIT_WINDOW_MIN;
        int dedupeHours = (s != null && s.getFeedbackDedupeHours() != null)
                ? s.getFeedbackDedupeHours() : DEFAULT_DEDUPE_HOURS;
        // Zero or negative values also fall back; a stored max of 0 would otherwise make the size
        // check reject every submission.
        if (max <= 0) {
            max = DEFAULT_RATE_LIMIT_MAX;
        }
        if (windowMin <= 0) {
            windowMin = DEFAULT_RATE_LIMIT_WINDOW_MIN;
        }
        if (dedupeHours <= 0) {
            dedupeHours = DEFAULT_DEDUPE_HOURS;
        }
        // Minutes are turned into milliseconds in long arithmetic, so 10 becomes 600000, and the L
        // suffix keeps large settings from overflowing int.
        return new Limits(max, windowMin * 60_000L, dedupeHours);
    }

    @Override
    public void submit(String content, String contact, String userId, String username, String realName, String ip) {
        if (!StringUtils.hasText(content)) {
            throw new BusinessException("反馈内容不能为空");
        }
        // The length is counted in UTF-16 chars, as String.length measures it.
        if (content.length() > 1000) {
            throw new BusinessException("反馈内容过长（最多1000字）");
        }
        if (StringUtils.hasText(contact) && contact.length() > 100) {
            throw new BusinessException("联系方式过长（最多100字）");
        }
        // 读取系统设置中的频率限制与去重时长
        Limits limits = loadLimits();
        // 频率限制：同一IP在窗口内提交过多直接拒绝（防刷）
        checkRateLimit(ip, limits);
        // 同用户短时间重复提交拦截（避免同一内容多次刷屏）
        checkDuplicate(content, username, limits);

        Feedback feedback = new Feedback();
        feedback.setContent(content);
        // A blank contact is stored as null instead of an empty string.
        feedback.setContact(StringUtils.hasText(contact) ? contact : null);
        feedback.setStatus(0);
        // 登录用户提交时关联用户信息
        if (userId != null) {
            feedback.setUserId(userId);
            feedback.setUsername(username);
            // 未传入姓名时从用户表查询
            if (!StringUtils.hasText(realName)) {
                SysUser user = sysUserMapper.selectById(userId);
                if (user != null) {
                    realName = user.getRealName();
                }
            }
            feedback.setRealName(realName);
        }
        // 匿名提交时 user_id/username/real_name 均为空
        feedbackMapper.insert(feedback);
    }

    /**
     * 提交频率限制：基于IP的滑动窗口计数（防刷/滥提交）
     *
     * @param ip     请求IP
     * @param limits 频率限制配置
     */
    private void checkRateLimit(String ip, Limits limits) {
        // Requests with no IP share one bucket under a fixed key, so they are rate limited
        // together.
        if (ip == null || ip.isEmpty()) {
            ip = "unknown";
        }
        long now = System.currentTimeMillis();
        // Each IP gets one deque on first use, and it stays in the map afterwards. Locking on that
        // deque makes the prune, check and add steps atomic for that IP while other IPs proceed.
        Deque<Long> times = submitTimes.computeIfAbsent(ip, k -> new ConcurrentLinkedDeque<>());
        synchronized (times) {
            // 移除窗口之外的过期时间戳
            while (!times.isEmpty() && now - times.peekFirst() > limits.windowMs) {
                times.pollFirst();
            }
            // A rejected attempt is not recorded, so retrying while blocked does not extend the
            // block.
            if (times.size() >= limits.maxPerWindow) {
                throw new BusinessException("提交过于频繁，请稍后再试");
            }
            // The slot is taken before the duplicate check and the insert, so a submission that
            // fails later still counts against the window.
            times.addLast(now);
        }
    }

    /**
     * 重复提交拦截：同一用户名（无用户名时按匿名）在去重窗口内不允许提交完全相同的内容
     *
     * @param content  反馈内容
     * @param username 提交用户名
     * @param limits   频率限制配置（取去重时长）
     */
    private void checkDuplicate(String content, String username, Limits limits) {
        LambdaQueryWrapper<Feedback> wrapper = new LambdaQueryWrapper<>();
        // Content must match exactly. An anonymous submission is compared with every row that has
        // no username.
        wrapper.eq(Feedback::getContent, content);
        if (StringUtils.hasText(username)) {
            wrapper.eq(Feedback::getUsername, username);
        } else {
            wrapper.isNull(Feedback::getUsername);
        }
        // Rows created at or after now minus dedupeHours count. With 1 hour, a copy sent 59
        // minutes ago blocks the submission and one sent 61 minutes ago does not.
        wrapper.ge(Feedback::getCreateTime, LocalDateTime.now().minusHours(limits.dedupeHours));
        if (feedbackMapper.selectCount(wrapper) > 0) {
            throw new BusinessException("您近期已提交过相同内容，请勿重复提交");
        }
    }

    @Override
    public IPage<Feedback> getPage(int pageNum, int pageSize, String keyword, Integer status) {
        Page<Feedback> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<Feedback> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(keyword)) {
            // The keyword alternatives are grouped inside and(...), so the status filter applies
            // to every match instead of joining the OR chain.
            wrapper.and(w -> w.like(Feedback::getContent, keyword)
                    .or().like(Feedback::getUsername, keyword)
                    .or().like(Feedback::getContact, keyword)
                    .or().like(Feedback::getReply, keyword));
        }
        if (status != null) {
            wrapper.eq(Feedback::getStatus, status);
        }
        // 最新提交在前（按创建时间降序，id并列兜底）
        wrapper.orderByDesc(Feedback::getCreateTime).orderByDesc(Feedback::getId);
        return feedbackMapper.selectPage(page, wrapper);
    }

    @Override
    public Feedback getById(String id) {
        Feedback feedback = feedbackMapper.selectById(parseId(id));
        if (feedback == null) {
            throw new BusinessException("反馈不存在");
        }
        return feedback;
    }

    @Override
    public void update(Feedback feedback) {
        // Existence is checked with the id as given, and the whole received entity is then passed
        // to updateById.
        if (feedback.getId() == null || feedbackMapper.selectById(feedback.getId()) == null) {
            throw new BusinessException("反馈不存在");
        }
        feedbackMapper.updateById(feedback);
    }

    @Override
    public void delete(String id) {
        Long lid = parseId(id);
        if (feedbackMapper.selectById(lid) == null) {
            throw new BusinessException("反馈不存在");
        }
        feedbackMapper.deleteById(lid);
    }

    private Long parseId(String id) {
        try {
            // Long.valueOf also throws NumberFormatException for null, so null, non-numeric and
            // out-of-range ids all give the same not-found error.
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            throw new BusinessException("反馈不存在");
        }
    }

    @Override
    public long getUnreadCount() {
        // Status 0 is the value submit stores for every new feedback entry.
        return feedbackMapper.selectCount(
                new LambdaQueryWrapper<Feedback>().eq(Feedback::getStatus, 0));
    }
}
