/*
 * Checks /dashboard/stats through differences between two readings rather than absolute values,
 * because the shared database may already hold customers and contracts created by other test
 * classes.
 */
package com.crm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.crm.IntegrationTest;
import com.crm.entity.CrmContract;
import com.crm.entity.CrmCustomer;
import com.crm.service.CrmContractService;
import com.crm.service.CrmCustomerService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class DashboardControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper objectMapper;
    @Autowired
    CrmCustomerService customerService;
    @Autowired
    CrmContractService contractService;

    @Test
    void statsCountAddedCustomersAndContracts() throws Exception {
        // The baseline must be read before any rows are added.
        JsonNode before = stats();
        // Both customers add to customerCount, but only the "active" one adds to
        // activeCustomerCount.
        CrmCustomer active = customer("工作台客户甲", "active");
        customer("工作台客户乙", "potential");
        contract(active.getId(), "1000.50");
        contract(active.getId(), "200");

        JsonNode after = stats();
        assertDelta(before, after, "customerCount", 2);
        assertDelta(before, after, "activeCustomerCount", 1);
        assertDelta(before, after, "contractCount", 2);
        // compareTo ignores scale, so 1200.5 and 1200.50 count as equal where BigDecimal.equals
        // would not. Example: 1000.50 + 200 = 1200.50.
        assertEquals(0, new BigDecimal("1200.50").compareTo(
                after.get("contractAmount").decimalValue().subtract(before.get("contractAmount").decimalValue())));
    }

    /**
     * The caller relies on addCustomer filling in the id on this object, which contract needs.
     */
    private CrmCustomer customer(String name, String status) {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(name);
        c.setStatus(status);
        c.setDealStatus("E");
        customerService.addCustomer(c);
        return c;
    }

    private void contract(String customerId, String amount) {
        CrmContract c = new CrmContract();
        c.setCustomerId(customerId);
        c.setContractName("工作台合同" + amount);
        c.setAmount(new BigDecimal(amount));
        contractService.addContract(c);
    }

    /**
     * Fails unless the envelope code is 200, then returns only the "data" node.
     */
    private JsonNode stats() throws Exception {
        String body = mvc.perform(get("/dashboard/stats")).andExpect(jsonPath("$.code").value(200))
                .andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(body).get("data");
    }

    /**
     * The field name is used as the assertion message so a failure shows which counter differed.
     */
    private void assertDelta(JsonNode before, JsonNode after, String field, long delta) {
        assertEquals(delta, after.get(field).asLong() - before.get(field).asLong(), field);
    }
}
