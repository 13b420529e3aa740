/*
 * Pages, adds and deletes follow-up records through the injected mapper, adding only light
 * defaulting. Paging passes its filters through, except that a blank follow type is turned into
 * null. Inserting fills a missing follow type and follow user before the row is written.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmFollowUp;
import com.crm.mapper.CrmFollowUpMapper;
import com.crm.service.CrmFollowUpService;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmFollowUpServiceImpl implements CrmFollowUpService {

    private final CrmFollowUpMapper followUpMapper;

    public CrmFollowUpServiceImpl(CrmFollowUpMapper followUpMapper) {
        this.followUpMapper = followUpMapper;
    }

    @Override
    public IPage<CrmFollowUp> getFollowUpPage(int pageNum, int pageSize,
                                              String customerId, String opportunityId,
                                              String followType,
                                              Integer dataScope, String deptId) {
        Page<CrmFollowUp> page = new Page<>(pageNum, pageSize);
        // A blank or whitespace-only followType is sent as null rather than as an empty string,
        // while customerId and opportunityId pass through unchanged, so an empty string there is
        // not converted.
        return followUpMapper.selectFollowUpPage(page, customerId, opportunityId,
                StringUtils.hasText(followType) ? followType : null,
                dataScope, deptId);
    }

    @Override
    public void addFollowUp(CrmFollowUp followUp, String userId) {
        // An empty or whitespace-only type defaults to phone, and any non-blank value is kept even
        // if it is not a known type.
        if (!StringUtils.hasText(followUp.getFollowType())) {
            followUp.setFollowType("phone");
        }
        // A follow user already set is never overwritten, and when userId is also null the field
        // stays null.
        if (followUp.getFollowUser() == null && userId != null) {
            followUp.setFollowUser(userId);
        }
        followUpMapper.insert(followUp);
    }

    @Override
    public void deleteFollowUp(String id) {
        // There is no existence check, so an unknown id goes straight to the mapper.
        followUpMapper.deleteById(id);
    }
}
