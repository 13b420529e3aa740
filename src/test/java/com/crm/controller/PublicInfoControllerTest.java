package com.crm.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.crm.IntegrationTest;
import com.crm.config.PublicInfoProperties;
import com.crm.entity.CrmCustomer;
import com.crm.service.CrmCustomerService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Tests company lookups in two modes. By default no provider is configured and only search links
 * are returned. The second test switches the shared PublicInfoProperties bean to "qcc" at runtime
 * and points it at the stub server. Because the bean is shared across the Spring context, the
 * finally block must restore it, or later tests would see a configured provider.
 */
class PublicInfoControllerTest extends IntegrationTest {

    private static final String COMPANY = "杭州示例云科技有限公司";

    @Autowired
    MockMvc mvc;
    @Autowired
    PublicInfoProperties props;
    @Autowired
    CrmCustomerService customerService;

    @Test
    void withoutProviderOnlyLinksAreGiven() throws Exception {
        // Unconfigured lookups return exactly three links and no company data.
        mvc.perform(get("/public-info/company").param("keyword", COMPANY))
                .andExpect(jsonPath("$.data.configured").value(false))
                .andExpect(jsonPath("$.data.links.length()").value(3));
        // A blank keyword is rejected with a message.
        mvc.perform(get("/public-info/company").param("keyword", " "))
                .andExpect(jsonPath("$.message").value("请输入企业名称或统一社会信用代码"));
    }

    @Test
    void qccProviderIsQueriedAndCached() throws Exception {
        props.setProvider("qcc");
        props.setAppKey("test-key");
        props.setAppSecret("test-secret");
        try {
            CrmCustomer customer = new CrmCustomer();
            customer.setCustomerName(COMPANY);
            customerService.addCustomer(customer);
            // A lookup by customer id is answered with the stub's record for that customer's name,
            // including a fixed credit code.
            mvc.perform(get("/public-info/customer/" + customer.getId()))
                    .andExpect(jsonPath("$.data.success").value(true))
                    .andExpect(jsonPath("$.data.company.creditCode").value("91330100MA2STUB01A"))
                    .andExpect(jsonPath("$.data.company.legalPerson").isNotEmpty());
            // A lookup by credit code instead of a name returns the matching company.
            mvc.perform(get("/public-info/company").param("keyword", "91310000MA1STUB02B"))
                    .andExpect(jsonPath("$.data.company.name").value("上海测试贸易有限公司"));
            // An unknown name gives success=false in the data, not an error envelope.
            mvc.perform(get("/public-info/company").param("keyword", "不存在的公司"))
                    .andExpect(jsonPath("$.data.success").value(false))
                    .andExpect(jsonPath("$.data.message").value("查询无结果"));

            // 数据源不可达时，缓存中的结果仍可返回；refresh=true 则重新查询
            props.setBaseUrl("http://127.0.0.1:9");
            // This passes only because an earlier successful lookup of COMPANY was stored; the
            // provider itself cannot be reached now.
            mvc.perform(get("/public-info/company").param("keyword", COMPANY))
                    .andExpect(jsonPath("$.data.success").value(true));
            mvc.perform(get("/public-info/company").param("keyword", COMPANY).param("refresh", "true"))
                    .andExpect(jsonPath("$.data.success").value(false));
        } finally {
            // Restores the provider and base URL that the unconfigured test expects.
            props.setProvider("none");
            props.setBaseUrl(STUB_URL);
        }
    }
}
