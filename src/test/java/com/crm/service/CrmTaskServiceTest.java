/*
 * Integration test for tasks and the reminder summary. The first test covers the defaults applied
 * on add, the owner fallback and filtered paging. It also covers completing and reopening a task,
 * and how a status change through updateTask sets or clears the completion time. The second test
 * places tasks and follow-ups at offsets from the start of today. It expects getReminders to keep
 * only the open items of the given user that fall within the next seven days, sorted by time.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmFollowUp;
import com.crm.entity.CrmTask;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmTaskServiceTest extends IntegrationTest {

    @Autowired
    CrmTaskService taskService;
    @Autowired
    CrmFollowUpService followUpService;

    @Test
    void tasksDefaultsCompleteAndPendingCount() {
        CrmTask a = task("任务测试甲", "u5-task", null);
        a.setPriority("urgent");
        // urgent and bogus are expected to be replaced by medium and the 待办 status.
        a.setStatus("bogus");
        taskService.addTask(a, "u5-task");
        // b has no owner and is expected to take the adding user u5-task as its owner.
        CrmTask b = task("任务测试乙", null, null);
        b.setPriority("high");
        taskService.addTask(b, "u5-task");

        CrmTask got = taskService.getTaskById(a.getId());
        assertEquals("medium", got.getPriority());
        assertEquals("中", got.getPriorityLabel());
        assertEquals("待办", got.getStatusLabel());
        assertEquals("u5-task", taskService.getTaskById(b.getId()).getOwnerId());
        assertEquals(0, got.getReminded());
        // Priority high with the shared title prefix matches only b, because a's priority was
        // reset to medium.
        assertEquals(List.of(b.getId()), taskService.getTaskPage(1, 10, "任务测试", null, "high", null, "u5-task", null, null)
                .getRecords().stream().map(CrmTask::getId).toList());
        // Both tasks are still open here, so the pending count for u5-task is 2.
        assertEquals(2, taskService.countPendingTasks("u5-task"));

        taskService.completeTask(a.getId(), true);
        got = taskService.getTaskById(a.getId());
        assertEquals("completed", got.getStatus());
        assertNotNull(got.getCompleteTime());
        assertEquals(1, taskService.countPendingTasks("u5-task"));
        // false reopens the task and clears its completion time.
        taskService.completeTask(a.getId(), false);
        assertNull(taskService.getTaskById(a.getId()).getCompleteTime());

        CrmTask upd = new CrmTask();
        upd.setId(b.getId());
        upd.setStatus("completed");
        // Setting the status to completed through updateTask stamps the completion time, and
        // moving it to doing clears it again.
        taskService.updateTask(upd);
        assertNotNull(taskService.getTaskById(b.getId()).getCompleteTime());
        upd.setStatus("doing");
        taskService.updateTask(upd);
        assertNull(taskService.getTaskById(b.getId()).getCompleteTime());

        taskService.deleteTask(a.getId());
        BusinessException e = assertThrows(BusinessException.class, () -> taskService.getTaskById(a.getId()));
        assertEquals("任务不存在", e.getMessage());
        e = assertThrows(BusinessException.class, () -> taskService.addTask(task(" ", null, null), "u5-task"));
        assertEquals("任务标题不能为空", e.getMessage());
    }

    @Test
    void remindersWithinSevenDaysForThatUserOnly() {
        LocalDateTime today = LocalDate.now().atStartOfDay();
        String u = "u5-remind";
        CrmTask in3 = addTask("提醒3天", u, today.plusDays(3));
        // Day 7 at 23:00 is inside the window while the start of day 8 is outside it, so the
        // window runs to the end of the seventh day.
        CrmTask in7 = addTask("提醒第7天", u, today.plusDays(7).plusHours(23));
        // Due in 20 days, but its remind time two days ahead puts it in the window and first in
        // the list, so the reminder time takes precedence over the due time for both filtering and
        // order.
        CrmTask byRemind = task("提醒时间在内", u, today.plusDays(20));
        byRemind.setRemindTime(today.plusDays(2));
        taskService.addTask(byRemind, u);
        addTask("提醒第8天", u, today.plusDays(8));
        // Yesterday's items, another user's items and completed tasks are all expected to be left
        // out.
        addTask("提醒昨天", u, today.minusDays(1));
        addTask("别人的任务", "u5-other", today.plusDays(1));
        taskService.completeTask(addTask("已完成", u, today.plusDays(1)).getId(), true);

        CrmFollowUp f7 = followUp(u, today.plusDays(7).plusHours(23));
        followUp(u, today.plusDays(8));
        followUp(u, today.minusDays(1));
        followUp("u5-other", today.plusDays(1));
        // f0, one hour into today, sorts before f7, which gives the expected follow-up order.
        CrmFollowUp f0 = followUp(u, today.plusHours(1));

        Map<String, Object> r = taskService.getReminders(u);
        assertEquals(List.of(byRemind.getId(), in3.getId(), in7.getId()),
                ((List<CrmTask>) r.get("tasks")).stream().map(CrmTask::getId).toList());
        assertEquals(List.of(f0.getId(), f7.getId()),
                ((List<CrmFollowUp>) r.get("followUps")).stream().map(CrmFollowUp::getId).toList());
        // 3 tasks plus 2 follow-ups give a total of 5.
        assertEquals(3, r.get("taskCount"));
        assertEquals(2, r.get("followUpCount"));
        assertEquals(5, r.get("total"));
    }

    private CrmTask task(String title, String owner, LocalDateTime due) {
        CrmTask t = new CrmTask();
        t.setTaskTitle(title);
        t.setOwnerId(owner);
        t.setDueTime(due);
        return t;
    }

    private CrmTask addTask(String title, String owner, LocalDateTime due) {
        CrmTask t = task(title, owner, due);
        taskService.addTask(t, owner);
        return t;
    }

    /**
     * The follow-up carries only content and the next follow time, which is the value the reminder
     * window tests.
     */
    private CrmFollowUp followUp(String user, LocalDateTime next) {
        CrmFollowUp f = new CrmFollowUp();
        f.setContent("提醒跟进");
        f.setNextFollowTime(next);
        followUpService.addFollowUp(f, user);
        return f;
    }
}
