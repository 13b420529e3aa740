/*
 * Exercises marketing activities. Unknown type codes are replaced on add, and labels are filled in
 * from the codes both on single reads and in pages. The owner defaults to the acting user unless
 * one is set. An update changes the status label, deletion makes the activity unreadable, and an
 * empty name is rejected.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmMarketingActivity;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmMarketingActivityServiceTest extends IntegrationTest {

    @Autowired
    CrmMarketingActivityService activityService;

    @Test
    void activitiesDefaultsLabelsAndPaging() {
        // party is not a kept type and reads back as promotion. The tv channel and the bogus
        // status still come back with labels.
        CrmMarketingActivity a = activity("营销测试甲", "party", "tv", "bogus");
        activityService.addActivity(a, "u5-mkt");
        CrmMarketingActivity b = activity("营销测试乙", "exhibition", "email", "ongoing");
        // An explicit owner is kept; activity a, without one, gets the acting user u5-mkt.
        b.setOwnerId("u5-mkt-b");
        activityService.addActivity(b, "u5-mkt");

        CrmMarketingActivity got = activityService.getActivityById(a.getId());
        assertEquals("promotion", got.getActivityType());
        assertEquals("促销活动", got.getActivityTypeLabel());
        assertEquals("线下活动", got.getChannelLabel());
        assertEquals("筹备中", got.getStatusLabel());
        assertEquals("u5-mkt", got.getOwnerId());

        // Only b uses the email channel, so it is the only row in the filtered page, and its
        // labels are filled in as on a single read.
        List<CrmMarketingActivity> page = activityService
                .getActivityPage(1, 10, "营销测试", null, "email", null, null, null, null).getRecords();
        assertEquals(List.of(b.getId()), page.stream().map(CrmMarketingActivity::getId).toList());
        assertEquals("展会活动", page.get(0).getActivityTypeLabel());
        assertEquals("邮件营销", page.get(0).getChannelLabel());
        assertEquals("进行中", page.get(0).getStatusLabel());
        assertEquals("u5-mkt-b", page.get(0).getOwnerId());

        // Setting the status to completed changes the label on the next read.
        got.setStatus("completed");
        activityService.updateActivity(got);
        assertEquals("已完成", activityService.getActivityById(a.getId()).getStatusLabel());
        activityService.deleteActivity(a.getId());
        // A deleted activity reads as missing and throws rather than returning null.
        BusinessException e = assertThrows(BusinessException.class, () -> activityService.getActivityById(a.getId()));
        assertEquals("营销活动不存在", e.getMessage());
        // An empty name is rejected even with type, channel and status all null.
        e = assertThrows(BusinessException.class, () -> activityService.addActivity(activity("", null, null, null), "u5-mkt"));
        assertEquals("活动名称不能为空", e.getMessage());
    }

    private CrmMarketingActivity activity(String name, String type, String channel, String status) {
        CrmMarketingActivity a = new CrmMarketingActivity();
        a.setActivityName(name);
        a.setActivityType(type);
        a.setChannel(channel);
        a.setStatus(status);
        return a;
    }
}
