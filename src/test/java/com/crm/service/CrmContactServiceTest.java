/*
 * Tests contact paging by name and by customer, the customer name attached to each returned
 * contact, the isDecision default and partial update and delete. It also checks that get, update
 * and delete all refuse a deleted id with the same message. Customers are created owned by user
 * "1", and contacts with only a customer id and name.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContact;
import com.crm.entity.CrmCustomer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmContactServiceTest extends IntegrationTest {

    @Autowired
    CrmContactService contactService;
    @Autowired
    CrmCustomerService customerService;

    @Test
    void contactsArePagedByNameAndCustomerAndMissingOnesRefused() {
        String c1 = customer("三号联系人客户甲"), c2 = customer("三号联系人客户乙");
        CrmContact wang = contact(c1, "三号王五");
        contact(c1, "三号赵六");
        contact(c2, "三号王五");

        // The customer filter alone counts both contacts of c1.
        assertEquals(2, contactService.getContactPage(1, 10, null, c1).getTotal());
        // "王五" is a fragment of the stored name, and with c1 also given only wang matches.
        List<CrmContact> found = contactService.getContactPage(1, 10, "王五", c1).getRecords();
        assertEquals(List.of(wang.getId()), found.stream().map(CrmContact::getId).toList());
        assertEquals("三号联系人客户甲", found.get(0).getCustomerName());
        // Without a customer filter the full name matches the same-named contact under both
        // customers.
        assertEquals(2, contactService.getContactPage(1, 10, "三号王五", null).getTotal());
        // isDecision defaults to 0 when not given.
        assertEquals(0, contactService.getContactById(wang.getId()).getIsDecision());

        // The update carries only id and phone.
        CrmContact upd = new CrmContact();
        upd.setId(wang.getId());
        upd.setPhone("13600000003");
        contactService.updateContact(upd);
        assertEquals("13600000003", contactService.getContactById(wang.getId()).getPhone());
        contactService.deleteContact(wang.getId());
        assertEquals(1, contactService.getContactPage(1, 10, null, c1).getTotal());

        BusinessException e = assertThrows(BusinessException.class, () -> contactService.getContactById(wang.getId()));
        assertEquals("联系人不存在", e.getMessage());
        e = assertThrows(BusinessException.class, () -> contactService.updateContact(upd));
        assertEquals("联系人不存在", e.getMessage());
        e = assertThrows(BusinessException.class, () -> contactService.deleteContact(wang.getId()));
        assertEquals("联系人不存在", e.getMessage());
    }

    /**
     * Returns the id that addCustomer set on the entity.
     */
    private String customer(String name) {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(name);
        c.setOwnerId("1");
        customerService.addCustomer(c);
        return c.getId();
    }

    private CrmContact contact(String customerId, String name) {
        CrmContact c = new CrmContact();
        c.setCustomerId(customerId);
        c.setContactName(name);
        contactService.addContact(c);
        return c;
    }
}
