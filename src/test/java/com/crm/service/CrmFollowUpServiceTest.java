/*
 * Checks follow-up records for one customer. The type falls back to phone and the follow user to
 * the acting user when they are unset. The page query filters by customer and type and joins in
 * the customer and user names. A deletion shows in the page total, and an empty type string
 * applies no type filter.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.entity.CrmCustomer;
import com.crm.entity.CrmFollowUp;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmFollowUpServiceTest extends IntegrationTest {

    @Autowired CrmFollowUpService followUpService;
    @Autowired CrmCustomerService customerService;

    @Test
    void followUpsDefaultToPhoneAndUserAndArePagedByCustomerAndType() {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName("跟进客户");
        customerService.addCustomer(c);
        // Type and user are left null, with acting user 1, so both defaults apply.
        CrmFollowUp call = followUp(c.getId(), null, null, "1");
        CrmFollowUp visit = followUp(c.getId(), "visit", "2", "1");
        assertEquals(List.of("phone", "1"), List.of(call.getFollowType(), call.getFollowUser()));
        assertEquals(List.of("visit", "2"), List.of(visit.getFollowType(), visit.getFollowUser()));

        List<CrmFollowUp> all = followUpService.getFollowUpPage(1, 10, c.getId(), null, null, null, null).getRecords();
        assertEquals(2, all.size());
        CrmFollowUp phone = followUpService.getFollowUpPage(1, 10, c.getId(), null, "phone", null, null).getRecords().get(0);
        // User 1 resolves to the admin display name.
        assertEquals(List.of(call.getId(), "跟进客户", "管理员"), List.of(phone.getId(), phone.getCustomerName(), phone.getFollowUserName()));
        assertEquals(1, followUpService.getFollowUpPage(1, 10, c.getId(), null, "visit", null, null).getTotal());

        followUpService.deleteFollowUp(visit.getId());
        // The empty type matches the one remaining record, so a blank type means no filter.
        assertEquals(1, followUpService.getFollowUpPage(1, 10, c.getId(), null, "", null, null).getTotal());
    }

    private CrmFollowUp followUp(String customerId, String type, String user, String currentUser) {
        CrmFollowUp f = new CrmFollowUp();
        f.setCustomerId(customerId);
        f.setFollowType(type);
        f.setFollowUser(user);
        f.setContent("跟进内容");
        followUpService.addFollowUp(f, currentUser);
        return f;
    }
}
