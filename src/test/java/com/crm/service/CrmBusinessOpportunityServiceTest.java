/*
 * Tests crawled business opportunities. It covers saveCrawled's filtering of duplicates and blanks
 * and its defaults, then paging with per-user read flags. It also covers follow and status
 * changes, and deletes that also remove read records and lower the unread count. opp builds rows
 * from title, project number and source only, so any other value checked comes from the service.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.IntegrationTest;
import com.crm.entity.CrmBusinessOpportunity;
import com.crm.entity.CrmBusinessOpportunityRead;
import com.crm.mapper.CrmBusinessOpportunityReadMapper;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmBusinessOpportunityServiceTest extends IntegrationTest {

    @Autowired
    CrmBusinessOpportunityService service;
    @Autowired
    CrmBusinessOpportunityReadMapper readMapper;

    @Test
    void saveCrawledSkipsDuplicatesAndFillsDefaults() {
        CrmBusinessOpportunity a = opp("采集六号甲", "P6-1", "源六");
        CrmBusinessOpportunity b = opp("采集六号乙", null, "源六");
        b.setType("tender");
        b.setDeadlineTime(LocalDateTime.now().minusDays(1));
        // Of six entries only a and b are stored. A second P6-1 from the same source is skipped
        // despite its new title. b's title repeated with no project number is skipped too, and the
        // blank title and the null entry are dropped.
        assertEquals(2, service.saveCrawled(Arrays.asList(a, b, opp("采集六号甲改", "P6-1", "源六"),
                opp("采集六号乙", null, "源六"), opp(" ", null, "源六"), null)));
        // The same title with no project number is accepted from another source, so the source is
        // part of the duplicate key.
        assertEquals(1, service.saveCrawled(List.of(opp("采集六号乙", null, "源六丙"))));

        CrmBusinessOpportunity got = service.getOpportunity(a.getId());
        // A saved row with no type, status or deadline reads as type project, status new, isDemo 0
        // and not expired.
        assertEquals("project/new/0/项目信息/新增/false", got.getType() + "/" + got.getStatus() + "/" + got.getIsDemo()
                + "/" + got.getTypeLabel() + "/" + got.getStatusLabel() + "/" + got.getExpired());
        got = service.getOpportunity(b.getId());
        // A deadline of yesterday makes expired true.
        assertEquals("tender/招投标/true", got.getType() + "/" + got.getTypeLabel() + "/" + got.getExpired());
    }

    @Test
    void pageReadFlagsFollowStatusAndDelete() {
        CrmBusinessOpportunity a = opp("采集六号读甲", "P6-R1", "源六读");
        CrmBusinessOpportunity b = opp("采集六号读乙", "P6-R2", "源六读");
        b.setRegion("杭州");
        service.saveCrawled(List.of(a, b));
        String u = "opp6-reader";
        // countUnread is taken as a baseline because other opportunities may already exist for
        // this reader.
        long unread = service.countUnread(u);
        service.markRead(u, a.getId());
        // Marking the same row twice lowers the count by one only.
        service.markRead(u, a.getId());
        assertEquals(unread - 1, service.countUnread(u));

        List<CrmBusinessOpportunity> rows = service.pageOpportunity(1, 10, "采集六号读", "project", "new", null, null, u).getRecords();
        assertEquals(2, rows.size());
        // isRead is true only for the row this user marked.
        rows.forEach(o -> assertEquals(o.getId().equals(a.getId()), o.getIsRead()));
        // The region filter "杭" matches "杭州" by fragment.
        assertEquals(b.getId(), service.pageOpportunity(1, 10, "采集六号读", null, null, "杭", null, u).getRecords().get(0).getId());

        // Following sets status following and followedBy; unfollowing returns to new and clears
        // followedBy.
        service.follow(a.getId(), true, "admin");
        CrmBusinessOpportunity got = service.getOpportunity(a.getId());
        assertEquals("following/admin/跟进中", got.getStatus() + "/" + got.getFollowedBy() + "/" + got.getStatusLabel());
        service.follow(a.getId(), false, "admin");
        got = service.getOpportunity(a.getId());
        assertEquals("new", got.getStatus());
        assertNull(got.getFollowedBy());
        service.updateStatus(b.getId(), "abandoned", "admin");
        assertEquals("已放弃", service.getOpportunity(b.getId()).getStatusLabel());
        // An unknown id is refused with a message; the assertion accepts any RuntimeException
        // subtype.
        assertEquals("商机不存在或已被删除",
                assertThrows(RuntimeException.class, () -> service.follow("no-such-opp", true, "admin")).getMessage());

        service.deleteOpportunity(a.getId());
        assertNull(service.getOpportunity(a.getId()));
        assertEquals(0, readMapper.selectCount(new LambdaQueryWrapper<CrmBusinessOpportunityRead>()
                .eq(CrmBusinessOpportunityRead::getOpportunityId, a.getId())));
        // Deleting the already read row leaves the unread count unchanged, while deleting unread b
        // lowers it once more.
        assertEquals(unread - 1, service.countUnread(u));
        service.batchDeleteOpportunity(List.of(b.getId()));
        assertEquals(unread - 2, service.countUnread(u));
    }

    private CrmBusinessOpportunity opp(String title, String projectNo, String source) {
        CrmBusinessOpportunity o = new CrmBusinessOpportunity();
        o.setTitle(title);
        o.setProjectNo(projectNo);
        o.setSource(source);
        return o;
    }
}
