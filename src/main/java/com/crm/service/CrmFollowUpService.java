/*
 * Declares follow-up paging filtered by customer, opportunity and follow type and scoped by data
 * scope and department, plus adding with a user id and deletion.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmFollowUp;

public interface CrmFollowUpService {

    IPage<CrmFollowUp> getFollowUpPage(int pageNum, int pageSize, String customerId, String opportunityId,
                                       String followType, Integer dataScope, String deptId);

    void addFollowUp(CrmFollowUp followUp, String userId);

    void deleteFollowUp(String id);
}
