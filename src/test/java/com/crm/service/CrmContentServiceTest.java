/*
 * Exercises the content service end to end against the integration-test database. Three items are
 * created as user u5-content, and a fourth is added as u5-other. The test then pages and counts
 * them under an owner filter, publishes the first item to two platforms and lists items by
 * platform and status. It also checks that an unknown platform is rejected, then edits and deletes
 * the first item and finally checks blank-title validation. Each step reuses the id the service
 * wrote back onto the first item, so the calls must run in this order.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmContentServiceTest extends IntegrationTest {

    @Autowired
    CrmContentService contentService;

    @Test
    void contentPagingPublishAndEdit() throws Exception {
        CrmContent a = content("图文测试甲", "xiaohongshu");
        content("图文测试乙", "zhihu");
        content("图文测试丙", "csdn");

        // Page 2 with a page size of 2 over three matching rows leaves one record, while the total
        // still counts all three.
        Page<CrmContent> p = contentService.getContentPage(2, 2, "图文测试", null, null, null, null, "u5-content", true);
        assertEquals(3, p.getTotal());
        assertEquals(1, p.getRecords().size());
        assertEquals(2, contentService.getContentPage(1, 2, "图文测试", null, null, null, null, "u5-content", true)
                .getRecords().size());
        CrmContent other = new CrmContent();
        other.setTitle("图文测试丁");
        // Added by a different creator and with no platform. The counts below show it only when
        // the boolean flag is true: 3 with false, 4 with true.
        contentService.addContent(other, "u5-other");
        assertEquals(3, contentService.getContentPage(1, 9, "图文测试", null, null, 3, null, "u5-content", false).getTotal());
        assertEquals(4, contentService.getContentPage(1, 9, "图文测试", null, null, 3, null, "u5-content", true).getTotal());
        // The id is read back from the object passed to addContent, so the service must fill it
        // in. A new item starts in draft and keeps its creator, and labels are derived from the
        // platform and status codes.
        CrmContent got = contentService.getContentById(a.getId());
        assertEquals("draft", got.getStatus());
        assertEquals("小红书", got.getPlatformLabel());
        assertEquals("草稿", got.getStatusLabel());
        assertEquals("u5-content", got.getCreateBy());

        // Each publish adds an entry to one JSON publish-status object keyed by platform, holding
        // at least a url and a status. After the first publish the overall status reads as
        // published.
        contentService.publishContent(a.getId(), "zhihu", "https://zhihu.example/p/1");
        contentService.publishContent(a.getId(), "csdn", "https://csdn.example/p/1");
        got = contentService.getContentById(a.getId());
        assertEquals("已发布", got.getStatusLabel());
        JsonNode ps = new ObjectMapper().readTree(got.getPublishStatus());
        assertEquals("https://zhihu.example/p/1", ps.path("zhihu").path("url").asText());
        assertEquals("published", ps.path("csdn").path("status").asText());
        // Two rows match zhihu: the item saved with that platform and item a, which was only
        // published there. So the platform filter also matches publish targets.
        assertEquals(2, contentService.getContentList("图文测试", "zhihu", null).size());
        assertEquals(List.of(a.getId()), contentService.getContentList("图文测试", null, "published")
                .stream().map(CrmContent::getId).toList());
        // weibo is not an accepted publish platform, and the call fails with a business exception
        // carrying this message.
        BusinessException e = assertThrows(BusinessException.class,
                () -> contentService.publishContent(a.getId(), "weibo", "https://weibo.example"));
        assertEquals("不支持的发布平台", e.getMessage());

        got.setTitle("图文测试甲改");
        contentService.updateContent(got);
        assertEquals("图文测试甲改", contentService.getContentById(a.getId()).getTitle());
        contentService.deleteContent(a.getId());
        // After deletion getContentById returns null rather than throwing.
        assertNull(contentService.getContentById(a.getId()));
        // A title of a single space counts as blank.
        e = assertThrows(BusinessException.class, () -> content(" ", "zhihu"));
        assertEquals("标题不能为空", e.getMessage());
    }

    /**
     * Saves the item as u5-content and returns the same object, which now carries its generated
     * id.
     */
    private CrmContent content(String title, String platform) {
        CrmContent c = new CrmContent();
        c.setTitle(title);
        c.setPlatform(platform);
        contentService.addContent(c, "u5-content");
        return c;
    }
}
