/*
 * Declares create, read, update and delete for contacts, plus a page query filtered by contact
 * name and customer id.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmContact;

public interface CrmContactService {

    IPage<CrmContact> getContactPage(int pageNum, int pageSize, String contactName, String customerId);

    CrmContact getContactById(String id);

    void addContact(CrmContact contact);

    void updateContact(CrmContact contact);

    void deleteContact(String id);
}
