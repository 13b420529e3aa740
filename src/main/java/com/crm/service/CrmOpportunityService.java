/*
 * Declares sales opportunity operations: paging filtered by keyword, stage, customer, owner and a
 * released flag and scoped by data scope, department and user, CRUD with a duplicate check, stage
 * updates, release to a pool with its own duplicate check and a rename option, per-customer
 * statistics, and funnel statistics over a date range.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmOpportunity;

import java.util.List;
import java.util.Map;

public interface CrmOpportunityService {

    IPage<CrmOpportunity> getOpportunityPage(int pageNum, int pageSize, String keyword, String stage,
                                              String customerId, String ownerId, Integer released,
                                              Integer dataScope, String deptId, String userId);

    CrmOpportunity getOpportunity(String id);

    void addOpportunity(CrmOpportunity opportunity, String userId);

    List<Map<String, Object>> checkOpportunityDuplicate(CrmOpportunity opportunity);

    void updateOpportunity(CrmOpportunity opportunity);

    void updateStage(String id, String stage);

    Map<String, Object> checkReleasePoolDuplicate(String id, String userId);

    void releaseToPool(String id, String userId, boolean rename);

    void deleteOpportunity(String id);

    Map<String, Object> getStatistics(String customerId);

    Map<String, Object> getFunnelStats(Integer dataScope, String deptId, String userId,
                                        String ownerId, String startDate, String endDate);
}
