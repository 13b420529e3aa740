/*
 * Declares crawl runs over all sources or one by id, each returning a CrawlResult, and a config
 * status map.
 */
package com.crm.service;

import java.util.Map;

import lombok.Data;

public interface OpportunityCrawlService {

    CrawlResult crawlNow();

    CrawlResult crawlSource(String sourceId);

    Map<String, Object> configStatus();

    @Data
    class CrawlResult {
        private boolean enabled;
        private String provider;
        private String message;
        private int total;
        private int added;
        private int skipped;
    }
}
