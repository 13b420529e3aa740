/*
 * Declares operations on business opportunities: paging filtered by keyword, type, status, region
 * and industry for a given user, per-user read marking with an unread count, bulk saving of
 * crawled records with an int result, status and follow changes that carry a username, and single
 * or batch deletion.
 */
package com.crm.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmBusinessOpportunity;

import java.util.List;

public interface CrmBusinessOpportunityService {

    Page<CrmBusinessOpportunity> pageOpportunity(int pageNum, int pageSize, String keyword, String type,
                                                  String status, String region,
                                                  String industry, String userId);

    CrmBusinessOpportunity getOpportunity(String id);

    void markRead(String userId, String opportunityId);

    long countUnread(String userId);

    int saveCrawled(List<CrmBusinessOpportunity> opportunities);

    void updateStatus(String id, String status, String username);

    void follow(String id, boolean follow, String username);

    void deleteOpportunity(String id);

    void batchDeleteOpportunity(List<String> ids);
}
