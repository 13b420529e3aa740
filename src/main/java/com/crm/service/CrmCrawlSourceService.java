/*
 * Contract for managing crawl sources: keyword-filtered paging, add, update, delete by id, and
 * switching a source on or off with an Integer enable flag.
 */
package com.crm.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmCrawlSource;

public interface CrmCrawlSourceService {

    Page<CrmCrawlSource> pageSource(int pageNum, int pageSize, String keyword);

    void addSource(CrmCrawlSource source);

    void updateSource(CrmCrawlSource source);

    void deleteSource(String id);

    void toggleSource(String id, Integer enable);
}
