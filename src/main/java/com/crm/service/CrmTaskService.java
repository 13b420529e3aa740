/*
 * Declares task CRUD, paging filtered by title, status, priority, customer and owner and scoped by
 * data scope and department, setting completion, and per-user reminders and pending counts.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmTask;

import java.util.Map;

public interface CrmTaskService {

    IPage<CrmTask> getTaskPage(int pageNum, int pageSize, String taskTitle, String status,
                               String priority, String customerId, String ownerId,
                               Integer dataScope, String deptId);

    CrmTask getTaskById(String id);

    void addTask(CrmTask task, String userId);

    void updateTask(CrmTask task);

    void deleteTask(String id);

    /**
     * The target state comes in as a boolean, so the call covers both completed and not completed.
     */
    void completeTask(String id, boolean completed);

    Map<String, Object> getReminders(String userId);

    long countPendingTasks(String userId);
}
