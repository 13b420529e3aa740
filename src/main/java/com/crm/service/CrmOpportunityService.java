package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmOpportunity;

import java.util.List;
import java.util.Map;

public interface CrmOpportunityService {

    IPage<CrmOpportunity> getOpportunityPage(int pageNum, int pageSize, String keyword, String stage,
                                              String customerId, String ownerId, Integer status,
                                              Integer dataScope, String startTime, String endTime);

    CrmOpportunity getOpportunity(String id);

    void addOpportunity(CrmOpportunity opportunity, String userId);

    List<Map<String, Object>> checkOpportunityDuplicate(CrmOpportunity opportunity);

    void updateOpportunity(CrmOpportunity opportunity);

    void updateStage(String id, String stage);

    Map<String, Object> checkReleasePoolDuplicate(String id, String userId);

    void releaseToPool(String id, String userId, boolean force);

    void deleteOpportunity(String id);

    Map<String, Object> getStatistics(String userId);

    Map<String, Object> getFunnelStats(Integer status, String source, String ownerId,
                                        String startTime, String endTime, String userId);
}
