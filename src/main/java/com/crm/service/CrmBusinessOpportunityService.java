package com.crm.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmBusinessOpportunity;

import java.util.List;

public interface CrmBusinessOpportunityService {

    Page<CrmBusinessOpportunity> pageOpportunity(int pageNum, int pageSize, String keyword, String source,
                                                  String isImportant, String isRead,
                                                  String startTime, String endTime);

    CrmBusinessOpportunity getOpportunity(String id);

    void markRead(String id, String userId);

    long countUnread(String userId);

    int saveCrawled(List<CrmBusinessOpportunity> opportunities);

    void updateStatus(String id, String isImportant, String reason);

    void follow(String id, boolean follow, String userId);

    void deleteOpportunity(String id);

    void batchDeleteOpportunity(List<String> ids);
}
