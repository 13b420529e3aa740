package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmFollowUp;

public interface CrmFollowUpService {

    IPage<CrmFollowUp> getFollowUpPage(int pageNum, int pageSize, String keyword, String customerId,
                                       String type, Integer dataScope, String userId);

    void addFollowUp(CrmFollowUp followUp, String userId);

    void deleteFollowUp(String id);
}
