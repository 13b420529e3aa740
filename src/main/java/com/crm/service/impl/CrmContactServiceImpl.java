/*
 * Provides contact CRUD over one mapper. Reads, updates and deletes of a missing contact raise a
 * business error rather than failing silently, and new contacts default to non-decision-maker.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContact;
import com.crm.mapper.CrmContactMapper;
import com.crm.service.CrmContactService;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmContactServiceImpl implements CrmContactService {

    private final CrmContactMapper contactMapper;

    public CrmContactServiceImpl(CrmContactMapper contactMapper) {
        this.contactMapper = contactMapper;
    }

    @Override
    public IPage<CrmContact> getContactPage(int pageNum, int pageSize, String contactName, String customerId) {
        Page<CrmContact> page = new Page<>(pageNum, pageSize);
        // A blank name is passed as null, so the mapper query receives no name filter value.
        return contactMapper.selectContactPage(page, StringUtils.hasText(contactName) ? contactName : null, customerId);
    }

    @Override
    public CrmContact getContactById(String id) {
        CrmContact contact = contactMapper.selectById(id);
        if (contact == null) throw new BusinessException("联系人不存在");
        return contact;
    }

    @Override
    public void addContact(CrmContact contact) {
        // A missing decision flag is stored as 0.
        if (contact.getIsDecision() == null) {
            contact.setIsDecision(0);
        }
        contactMapper.insert(contact);
    }

    @Override
    public void updateContact(CrmContact contact) {
        // The existence check makes an update to an unknown id fail visibly instead of changing no
        // rows.
        if (contactMapper.selectById(contact.getId()) == null) {
            throw new BusinessException("联系人不存在");
        }
        contactMapper.updateById(contact);
    }

    @Override
    public void deleteContact(String id) {
        // Deleting an unknown id raises an error rather than succeeding quietly.
        if (contactMapper.selectById(id) == null) {
            throw new BusinessException("联系人不存在");
        }
        contactMapper.deleteById(id);
    }
}
