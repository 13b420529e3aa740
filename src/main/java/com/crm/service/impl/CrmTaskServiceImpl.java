/*
 * Manages follow-up tasks: paged and single reads with display labels, create with defaults, edit,
 * delete, and marking a task complete or pending. Completion time is kept in step with status
 * transitions in both updateTask and completeTask. getReminders combines tasks from this mapper
 * with follow-up records from a second mapper. Both are selected with the same date and day
 * threshold and returned in one map with per-kind counts and a total.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmFollowUp;
import com.crm.entity.CrmTask;
import com.crm.mapper.CrmFollowUpMapper;
import com.crm.mapper.CrmTaskMapper;
import com.crm.service.CrmTaskService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 跟进任务提醒Service实现
 */
@Service
public class CrmTaskServiceImpl implements CrmTaskService {

    /** 默认提醒天数阈值 */
    private static final int REMIND_DAYS = 7;

    private final CrmTaskMapper taskMapper;
    private final CrmFollowUpMapper followUpMapper;

    public CrmTaskServiceImpl(CrmTaskMapper taskMapper, CrmFollowUpMapper followUpMapper) {
        this.taskMapper = taskMapper;
        this.followUpMapper = followUpMapper;
    }

    @Override
    public IPage<CrmTask> getTaskPage(int pageNum, int pageSize, String taskTitle, String status, String priority,
                                       String customerId, String ownerId, Integer dataScope, String deptId) {
        Page<CrmTask> page = new Page<>(pageNum, pageSize);
        // Only the three text filters are turned from blank into null; the customer, owner, scope
        // and department values go to the mapper unchanged.
        IPage<CrmTask> result = taskMapper.selectTaskPage(page,
                StringUtils.hasText(taskTitle) ? taskTitle : null,
                StringUtils.hasText(status) ? status : null,
                StringUtils.hasText(priority) ? priority : null,
                customerId, ownerId, dataScope, deptId);
        fillLabels(result.getRecords());
        return result;
    }

    @Override
    public CrmTask getTaskById(String id) {
        CrmTask task = taskMapper.selectById(id);
        if (task == null) {
            throw new BusinessException("任务不存在");
        }
        fillLabels(List.of(task));
        return task;
    }

    @Override
    public void addTask(CrmTask task, String currentUserId) {
        if (!StringUtils.hasText(task.getTaskTitle())) {
            throw new BusinessException(400, "任务标题不能为空");
        }
        // A priority or status outside the allowed sets, including a wrong-case value such as
        // "HIGH", is replaced with "medium" or "pending".
        if (task.getPriority() == null || !task.getPriority().matches("high|medium|low")) {
            task.setPriority("medium");
        }
        if (task.getStatus() == null || !task.getStatus().matches("pending|doing|completed|cancelled")) {
            task.setStatus("pending");
        }
        // Only a null owner defaults to the creator; an empty string is kept as sent.
        if (task.getOwnerId() == null) {
            task.setOwnerId(currentUserId);
        }
        // A new task always starts as not yet reminded and with no completion time, whatever the
        // request held.
        task.setReminded(0);
        task.setCompleteTime(null);
        taskMapper.insert(task);
    }

    @Override
    public void updateTask(CrmTask task) {
        CrmTask db = taskMapper.selectById(task.getId());
        if (db == null) {
            throw new BusinessException("任务不存在");
        }
        // Completion time follows the status transition. Entering completed stamps now, and
        // leaving it for another explicit status sets it to null. A request without a status
        // leaves the time as sent. For example, stored "doing" with new "completed" sets the time,
        // and stored "completed" with new "pending" gives null.
        if (!"completed".equals(db.getStatus()) && "completed".equals(task.getStatus())) {
            task.setCompleteTime(LocalDateTime.now());
        }
        if ("completed".equals(db.getStatus()) && task.getStatus() != null && !"completed".equals(task.getStatus())) {
            task.setCompleteTime(null);
        }
        taskMapper.updateById(task);
    }

    @Override
    public void deleteTask(String id) {
        CrmTask db = taskMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("任务不存在");
        }
        taskMapper.deleteById(id);
    }

    @Override
    public void completeTask(String id, boolean completed) {
        CrmTask db = taskMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("任务不存在");
        }
        CrmTask update = new CrmTask();
        update.setId(id);
        // Passing false resets the task to pending, not to its earlier status, so a "doing" task
        // that is completed and then un-completed ends up pending.
        update.setStatus(completed ? "completed" : "pending");
        update.setCompleteTime(completed ? LocalDateTime.now() : null);
        taskMapper.updateById(update);
    }

    @Override
    public Map<String, Object> getReminders(String userId) {
        Map<String, Object> result = new HashMap<>();
        // One date and the seven-day threshold are shared by both queries, so tasks and follow-ups
        // are judged against the same cut-off; how the threshold is applied lies in the mapper
        // queries.
        LocalDate today = LocalDate.now();

        List<CrmTask> tasks = taskMapper.selectRemindTasks(userId, today, REMIND_DAYS);
        fillLabels(tasks);
        result.put("tasks", tasks);
        result.put("taskCount", tasks.size());

        // Follow-ups are returned without labels; only tasks go through fillLabels.
        List<CrmFollowUp> followUps = followUpMapper.selectRemindFollowUps(userId, today, REMIND_DAYS);
        result.put("followUps", followUps);
        result.put("followUpCount", followUps.size());

        // total is the sum of both list sizes; for example, 3 tasks and 2 follow-ups give 5.
        result.put("total", tasks.size() + followUps.size());
        return result;
    }

    @Override
    public long countPendingTasks(String userId) {
        return taskMapper.countPendingTasks(userId);
    }

    /**
     * A code missing from the maps is shown as its raw value, and a null code leaves a null label.
     */
    private void fillLabels(List<CrmTask> tasks) {
        Map<String, String> priorityMap = new HashMap<>();
        priorityMap.put("high", "高");
        priorityMap.put("medium", "中");
        priorityMap.put("low", "低");

        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("pending", "待办");
        statusMap.put("doing", "进行中");
        statusMap.put("completed", "已完成");
        statusMap.put("cancelled", "已取消");

        for (CrmTask task : tasks) {
            task.setPriorityLabel(priorityMap.getOrDefault(task.getPriority(), task.getPriority()));
            task.setStatusLabel(statusMap.getOrDefault(task.getStatus(), task.getStatus()));
        }
    }
}
