/*
 * Tests the crawl source service. One test takes a source through add, keyword paging, rename,
 * enable toggling and delete. The other checks each validation message through the assertMessage
 * helper, which wraps assertThrows so each rule fits on one line.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmCrawlSource;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmCrawlSourceServiceTest extends IntegrationTest {

    @Autowired
    CrmCrawlSourceService service;

    @Test
    void addPageUpdateToggleDelete() {
        CrmCrawlSource s = source("采集源六号", "custom", "http://crawl6.example/api");
        service.addSource(s);
        // The keyword matches the base URL as well as the name, and a new source starts enabled
        // with value 1.
        List<CrmCrawlSource> rows = service.pageSource(1, 10, "crawl6.example").getRecords();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getEnabled());

        s.setSourceName("采集源六号改");
        service.updateSource(s);
        // toggleSource sets the given value rather than flipping it, so 0 and then 1 restores the
        // source.
        service.toggleSource(s.getId(), 0);
        CrmCrawlSource row = service.pageSource(1, 10, "采集源六号改").getRecords().get(0);
        assertEquals(0, row.getEnabled());
        service.toggleSource(s.getId(), 1);
        assertEquals(1, service.pageSource(1, 10, "采集源六号改").getRecords().get(0).getEnabled());

        service.deleteSource(s.getId());
        assertEquals(0, service.pageSource(1, 10, "采集源六号").getTotal());
    }

    @Test
    void validationMessages() {
        assertMessage("数据源名称不能为空", () -> service.addSource(source("", "api", null)));
        assertMessage("请选择数据源类型", () -> service.addSource(source("采集源六号乙", null, null)));
        // For a custom source, a URL made only of whitespace counts as missing.
        assertMessage("自定义数据源必须填写接口地址", () -> service.addSource(source("采集源六号乙", "custom", " ")));
        // An update without an id is refused before any lookup.
        assertMessage("数据源ID不能为空", () -> service.updateSource(source("采集源六号乙", "api", null)));
        // An unknown id fails instead of silently updating nothing.
        assertMessage("数据源不存在", () -> service.toggleSource("no-such-source", 1));
    }

    private CrmCrawlSource source(String name, String type, String url) {
        CrmCrawlSource s = new CrmCrawlSource();
        s.setSourceName(name);
        s.setSourceType(type);
        s.setBaseUrl(url);
        return s;
    }

    private void assertMessage(String message, Runnable call) {
        assertEquals(message, assertThrows(BusinessException.class, call::run).getMessage());
    }
}
