/*
 * Integration test for feedback: submit, paging, reply and delete, plus the checks that refuse
 * input. Those checks cover blank or over-long content, an over-long contact, the same content
 * again from the same user, and too many submissions from one IP. The unread count is taken first
 * as a baseline because other rows may already exist. rateLimitMax changes the limit in the
 * setting row and evicts the cached "sys:setting", so the service reads the new value.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.Feedback;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;
import com.crm.utils.RedisService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FeedbackServiceTest extends IntegrationTest {

    @Autowired
    FeedbackService service;
    @Autowired
    SysSettingMapper settingMapper;
    @Autowired
    RedisService redisService;

    @Test
    void submitWithUserNamePageReplyUnreadAndDelete() {
        long unread = service.getUnreadCount();
        // The real-name argument is null, yet the page shows 管理员, so the name is expected to be
        // filled in from user id 1.
        service.submit("反馈六号：页面太慢", "13900000006", "1", "admin", null, "10.6.0.1");
        service.submit("反馈六号：匿名建议", null, null, null, null, "10.6.0.1");
        assertEquals(unread + 2, service.getUnreadCount());

        Feedback f = service.getPage(1, 10, "页面太慢", 0).getRecords().get(0);
        assertEquals("管理员", f.getRealName());
        assertEquals("admin", f.getUsername());
        // Anonymous feedback keeps a null user id.
        assertNull(service.getPage(1, 10, "匿名建议", null).getRecords().get(0).getUserId());

        f.setStatus(1);
        f.setReply("已优化");
        // Setting status 1 with a reply is expected to lower the unread count by one.
        service.update(f);
        assertEquals("已优化", service.getById(String.valueOf(f.getId())).getReply());
        assertEquals(unread + 1, service.getUnreadCount());
        service.delete(String.valueOf(f.getId()));
        assertMessage("反馈不存在", () -> service.getById(String.valueOf(f.getId())));
        // A non-numeric id is refused with the same not-found message.
        assertMessage("反馈不存在", () -> service.delete("abc"));
    }

    @Test
    void tooLongDuplicateAndRateLimitRefused() {
        assertMessage("反馈内容不能为空", () -> service.submit(" ", null, null, null, null, "10.6.1.1"));
        // 1001 characters exceeds the limit of 1000; the 101-character contact below exceeds the
        // limit of 100.
        assertMessage("反馈内容过长（最多1000字）", () -> service.submit("长".repeat(1001), null, null, null, null, "10.6.1.1"));
        assertMessage("联系方式过长（最多100字）", () -> service.submit("反馈六号联系", "1".repeat(101), null, null, null, "10.6.1.1"));

        service.submit("反馈六号：重复内容", null, "1", "admin", "管理员", "10.6.2.1");
        // The repeat from user 1 is refused even from another IP, while the same text with no user
        // is accepted, so this check keys on the user and the content.
        assertMessage("您近期已提交过相同内容，请勿重复提交",
                () -> service.submit("反馈六号：重复内容", null, "1", "admin", "管理员", "10.6.2.2"));
        service.submit("反馈六号：重复内容", null, null, null, null, "10.6.2.3");

        rateLimitMax(2);
        try {
            service.submit("反馈六号：限流1", null, null, null, null, "10.6.3.1");
            service.submit("反馈六号：限流2", null, null, null, null, "10.6.3.1");
            assertMessage("提交过于频繁，请稍后再试",
                    () -> service.submit("反馈六号：限流3", null, null, null, null, "10.6.3.1"));
            service.submit("反馈六号：限流3", null, null, null, null, "10.6.3.2");
        } finally {
            // Restores the limit to 10 so that other tests are not throttled.
            rateLimitMax(10);
        }
    }

    private void assertMessage(String message, Runnable call) {
        assertEquals(message, assertThrows(BusinessException.class, call::run).getMessage());
    }

    private void rateLimitMax(int max) {
        settingMapper.update(null, new LambdaUpdateWrapper<SysSetting>().eq(SysSetting::getId, "1")
                .set(SysSetting::getFeedbackRateLimitMax, max));
        redisService.delete("sys:setting");
    }
}
