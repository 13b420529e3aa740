package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmMarketingActivity;

public interface CrmMarketingActivityService {

    IPage<CrmMarketingActivity> getActivityPage(int pageNum, int pageSize, String keyword, String type,
                                                 String status, String startTime, String endTime,
                                                 Integer dataScope, String userId);

    CrmMarketingActivity getActivityById(String id);

    void addActivity(CrmMarketingActivity activity, String createerId);

    void updateActivity(CrmMarketingActivity activity);

    void deleteActivity(String id);
}
