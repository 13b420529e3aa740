/*
 * Manages marketing activities. Paged search and lookup by id both pass their results through
 * fillLabels, which sets display labels for type, channel and status from fixed code-to-label
 * maps. Adding requires a name, coerces type, channel and status to allowed codes, and defaults
 * the owner to the current user. Update and delete first load the row by id and throw
 * BusinessException when it is absent, so a missing id fails before any write.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmMarketingActivity;
import com.crm.mapper.CrmMarketingActivityMapper;
import com.crm.service.CrmMarketingActivityService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmMarketingActivityServiceImpl implements CrmMarketingActivityService {

    private final CrmMarketingActivityMapper activityMapper;

    public CrmMarketingActivityServiceImpl(CrmMarketingActivityMapper activityMapper) {
        this.activityMapper = activityMapper;
    }

    @Override
    public IPage<CrmMarketingActivity> getActivityPage(int pageNum, int pageSize,
                                                        String activityName, String activityType,
                                                        String channel, String status,
                                                        String ownerId, Integer dataScope, String deptId) {
        Page<CrmMarketingActivity> page = new Page<>(pageNum, pageSize);
        // Blank text filters become null, but ownerId is passed as given, so an empty owner string
        // is not converted.
        IPage<CrmMarketingActivity> result = activityMapper.selectActivityPage(
                page,
                StringUtils.hasText(activityName) ? activityName : null,
                StringUtils.hasText(activityType) ? activityType : null,
                StringUtils.hasText(channel) ? channel : null,
                StringUtils.hasText(status) ? status : null,
                ownerId,
                dataScope, deptId);
        // Labels are set on the returned records in place, after the query.
        fillLabels(result.getRecords());
        return result;
    }

    @Override
    public CrmMarketingActivity getActivityById(String id) {
        CrmMarketingActivity a = activityMapper.selectById(id);
        if (a == null) {
            throw new BusinessException("营销活动不存在");
        }
        // Wrapping the single row in a list reuses the same labelling, and a is known to be
        // non-null here, which List.of requires.
        fillLabels(List.of(a));
        return a;
    }

    @Override
    public void addActivity(CrmMarketingActivity activity, String currentUserId) {
        // The name check runs first, so a null, empty or whitespace-only name throws with code 400
        // before any default is applied.
        if (!StringUtils.hasText(activity.getActivityName())) {
            throw new BusinessException(400, "活动名称不能为空");
        }
        // matches needs the whole string to match, so "ad" passes but "adv" or "Ad" is reset to
        // promotion. Any unrecognised value is silently replaced rather than rejected, and the
        // same holds for channel and status below.
        if (activity.getActivityType() == null || !activity.getActivityType().matches("promotion|new_product|rebate|exhibition|ad")) {
            activity.setActivityType("promotion");
        }
        if (activity.getChannel() == null || !activity.getChannel().matches("offline|online|telemarketing|email|sms")) {
            activity.setChannel("offline");
        }
        if (activity.getStatus() == null || !activity.getStatus().matches("planning|ongoing|completed|cancelled")) {
            activity.setStatus("planning");
        }
        // The owner is filled only when it is null, so an empty-string owner is kept.
        if (activity.getOwnerId() == null) {
            activity.setOwnerId(currentUserId);
        }
        activityMapper.insert(activity);
    }

    @Override
    public void updateActivity(CrmMarketingActivity activity) {
        // The loaded row is used only as an existence check; updateById then writes the caller's
        // object.
        CrmMarketingActivity db = activityMapper.selectById(activity.getId());
        if (db == null) {
            throw new BusinessException("营销活动不存在");
        }
        activityMapper.updateById(activity);
    }

    @Override
    public void deleteActivity(String id) {
        CrmMarketingActivity db = activityMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("营销活动不存在");
        }
        activityMapper.deleteById(id);
    }

    /**
     * The maps are rebuilt on every call, and their keys match the codes allowed in addActivity.
     * An unmapped code falls back to the raw code as its own label, and a null code gives a null
     * label, because getOrDefault returns the null default.
     */
    private void fillLabels(List<CrmMarketingActivity> activities) {
        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("promotion", "促销活动");
        typeMap.put("new_product", "新品推广");
        typeMap.put("rebate", "老客户回馈");
        typeMap.put("exhibition", "展会活动");
        typeMap.put("ad", "广告投放");

        Map<String, String> channelMap = new HashMap<>();
        channelMap.put("offline", "线下活动");
        channelMap.put("online", "线上推广");
        channelMap.put("telemarketing", "电话营销");
        channelMap.put("email", "邮件营销");
        channelMap.put("sms", "短信营销");

        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("planning", "筹备中");
        statusMap.put("ongoing", "进行中");
        statusMap.put("completed", "已完成");
        statusMap.put("cancelled", "已取消");

        for (CrmMarketingActivity a : activities) {
            a.setActivityTypeLabel(typeMap.getOrDefault(a.getActivityType(), a.getActivityType()));
            a.setChannelLabel(channelMap.getOrDefault(a.getChannel(), a.getChannel()));
            a.setStatusLabel(statusMap.getOrDefault(a.getStatus(), a.getStatus()));
        }
    }
}
