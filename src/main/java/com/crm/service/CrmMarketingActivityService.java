/*
 * Declares marketing activity CRUD, with add taking the current user's id, and paging filtered by
 * name, type, channel, status and owner and scoped by data scope and department.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmMarketingActivity;

public interface CrmMarketingActivityService {

    IPage<CrmMarketingActivity> getActivityPage(int pageNum, int pageSize, String activityName, String activityType,
                                                 String channel, String status, String ownerId,
                                                 Integer dataScope, String deptId);

    CrmMarketingActivity getActivityById(String id);

    void addActivity(CrmMarketingActivity activity, String currentUserId);

    void updateActivity(CrmMarketingActivity activity);

    void deleteActivity(String id);
}
