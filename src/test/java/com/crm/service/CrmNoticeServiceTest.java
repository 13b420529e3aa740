/*
 * Integration test for notices. It covers adding with defaults and labels, filtered paging, edit
 * validation and delete, then the publish, cancel and top lifecycle and the latest-published list.
 * Every notice is added under the fixed publisher id u5-notice. Title prefixes serve as search
 * keys, so other rows in the database do not disturb the page assertions.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmNotice;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmNoticeServiceTest extends IntegrationTest {

    @Autowired
    CrmNoticeService noticeService;

    @Test
    void noticesAddPageEditDelete() {
        CrmNotice a = notice("公告测试甲");
        a.setNoticeType("memo");
        a.setPriority("urgent");
        // The type, priority and status set here are checked only through their labels below (通知,
        // 中 and 草稿), so the notice is expected to end up a draft rather than keep the status
        // bogus.
        a.setStatus("bogus");
        noticeService.addNotice(a, "u5-notice");
        CrmNotice b = notice("公告测试乙");
        b.setNoticeType("announcement");
        noticeService.addNotice(b, "u5-notice");

        CrmNotice got = noticeService.getNoticeById(a.getId());
        assertEquals("通知", got.getNoticeTypeLabel());
        assertEquals("中", got.getPriorityLabel());
        assertEquals("草稿", got.getStatusLabel());
        assertEquals("u5-notice", got.getPublisherId());
        // Filtering on type announcement together with the shared title prefix is expected to
        // return only b.
        List<CrmNotice> page = noticeService.getNoticePage(1, 10, "公告测试", "announcement", null, null).getRecords();
        assertEquals(List.of(b.getId()), page.stream().map(CrmNotice::getId).toList());
        assertEquals("公告", page.get(0).getNoticeTypeLabel());

        got.setTitle("公告测试甲改");
        noticeService.updateNotice(got);
        assertEquals("公告测试甲改", noticeService.getNoticeById(a.getId()).getTitle());
        // Blank content is refused on update as well, with the message checked next.
        got.setContent("");
        BusinessException e = assertThrows(BusinessException.class, () -> noticeService.updateNotice(got));
        assertEquals("公告内容不能为空", e.getMessage());
        e = assertThrows(BusinessException.class, () -> noticeService.addNotice(notice(null), "u5-notice"));
        assertEquals("公告标题不能为空", e.getMessage());

        noticeService.deleteNotice(a.getId());
        e = assertThrows(BusinessException.class, () -> noticeService.getNoticeById(a.getId()));
        assertEquals("通知公告不存在", e.getMessage());
    }

    @Test
    void publishCancelTopAndLatest() {
        CrmNotice a = notice("发布测试甲");
        CrmNotice b = notice("发布测试乙");
        CrmNotice draft = notice("发布测试草稿");
        for (CrmNotice n : List.of(a, b, draft)) {
            noticeService.addNotice(n, "u5-notice");
        }
        // A draft cannot be cancelled; only a published notice can.
        BusinessException e = assertThrows(BusinessException.class, () -> noticeService.cancelNotice(draft.getId()));
        assertEquals("仅已发布的公告可撤销", e.getMessage());

        noticeService.publishNotice(a.getId());
        noticeService.publishNotice(b.getId());
        CrmNotice got = noticeService.getNoticeById(a.getId());
        assertEquals("published", got.getStatus());
        assertNotNull(got.getPublishTime());
        // A second publish of the same notice is refused, so publishNotice cannot be called twice
        // on one notice.
        e = assertThrows(BusinessException.class, () -> noticeService.publishNotice(a.getId()));
        assertEquals("该公告已发布", e.getMessage());

        // After a is topped, latestOfMine expects a before b; the draft is absent because it was
        // never published.
        noticeService.toggleTop(a.getId());
        assertEquals(1, noticeService.getNoticeById(a.getId()).getIsTop());
        assertEquals(List.of(a.getId(), b.getId()), latestOfMine(a, b, draft));

        noticeService.toggleTop(a.getId());
        assertEquals(0, noticeService.getNoticeById(a.getId()).getIsTop());
        noticeService.cancelNotice(b.getId());
        assertEquals("cancelled", noticeService.getNoticeById(b.getId()).getStatus());
        // After cancelling, b drops out of the latest-published list and only the untopped a
        // remains.
        assertEquals(List.of(a.getId()), latestOfMine(a, b, draft));
    }

    /**
     * Asks for up to 1000 latest published notices and keeps only the given ids in the service's
     * order, so other published notices do not affect the comparison.
     */
    private List<String> latestOfMine(CrmNotice... mine) {
        List<String> ids = List.of(mine).stream().map(CrmNotice::getId).toList();
        return noticeService.getLatestPublished(1000).stream().map(CrmNotice::getId).filter(ids::contains).toList();
    }

    private CrmNotice notice(String title) {
        CrmNotice n = new CrmNotice();
        n.setTitle(title);
        n.setContent("公告正文");
        return n;
    }
}
