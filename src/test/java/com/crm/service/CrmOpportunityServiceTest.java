/*
 * Integration test for sales leads and how they reach customers, contacts, follow-ups and
 * contracts. A lead is added by customer name. The tests check that it links to the matching
 * customer and writes its contact, that duplicates are flagged by phone, that each stage change
 * records a STAGE follow-up and winning yields one contract, and that release to the pool marks
 * the lead lost and frees its customer. Each test creates its own user, so owner filters see only
 * that test's rows. followUps and contracts read rows straight from the mappers, bypassing the
 * service.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContact;
import com.crm.entity.CrmContract;
import com.crm.entity.CrmCustomer;
import com.crm.entity.CrmFollowUp;
import com.crm.entity.CrmOpportunity;
import com.crm.entity.SysUser;
import com.crm.mapper.CrmContractMapper;
import com.crm.mapper.CrmFollowUpMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmOpportunityServiceTest extends IntegrationTest {

    @Autowired
    CrmOpportunityService opportunityService;
    @Autowired
    CrmCustomerService customerService;
    @Autowired
    CrmContactService contactService;
    @Autowired
    SysUserService userService;
    @Autowired
    CrmFollowUpMapper followUpMapper;
    @Autowired
    CrmContractMapper contractMapper;

    @Test
    void leadsAreAddedToTheirCustomerFoundUpdatedAndDeleted() {
        String u = user("lead");
        CrmCustomer c = customer("三号线索客户", u);
        CrmOpportunity o = new CrmOpportunity();
        // The spaces around the name are expected to be trimmed, since the lead resolves to
        // customer c below.
        o.setCustomerName(" 三号线索客户 ");
        o.setContact(contact("三号赵一", "13700000031"));
        opportunityService.addOpportunity(o, u);

        CrmOpportunity got = opportunityService.getOpportunity(o.getId());
        assertEquals(c.getId(), got.getCustomerId());
        // A new lead with no stage is expected to default to initial with probability 20 and to be
        // owned by the adding user.
        assertEquals("initial/20/初步接触/三号赵一/" + u, got.getStage() + "/" + got.getProbability() + "/"
                + got.getStageLabel() + "/" + got.getContactName() + "/" + got.getOwnerId());
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The customer code is expected to be C, then today's date in BASIC_ISO_DATE form (eight
        // digits), then four more digits.
        assertTrue(got.getCustomerCode().matches("C" + today + "\\d{4}"), got.getCustomerCode());
        assertEquals(1, contactService.getContactPage(1, 10, "三号赵一", c.getId()).getTotal());
        // Adding a lead is expected to move the customer from potential, as set by the customer
        // helper, to active.
        assertEquals("active", customerService.getCustomerById(c.getId()).getStatus());

        CrmOpportunity dup = new CrmOpportunity();
        dup.setCustomerName("三号另一客户");
        // The name differs but the phone is the same, so the hit comes from the phone (labelled
        // 手机号) and points back to the first lead's customer.
        dup.setContact(contact(null, "13700000031"));
        assertEquals("手机号=13700000031/三号线索客户", opportunityService.checkOpportunityDuplicate(dup).stream()
                .map(h -> h.get("matchLabel") + "=" + h.get("matchValue") + "/" + h.get("customerName")).findFirst().orElse(""));
        BusinessException e = assertThrows(BusinessException.class, () -> opportunityService.addOpportunity(dup, u));
        assertEquals("已存在类似的销售线索，请勿重复添加", e.getMessage());
        // With skipDuplicateCheck set, the same lead is accepted, and dup becomes the second of
        // this user's two leads in the pages below.
        dup.setSkipDuplicateCheck(true);
        opportunityService.addOpportunity(dup, u);
        e = assertThrows(BusinessException.class, () -> opportunityService.addOpportunity(new CrmOpportunity(), u));
        assertEquals("请输入客户名称", e.getMessage());
        // The phone is updated twice; the assertion afterwards expects a single contact holding
        // the last phone, so the contact is edited in place rather than added per update.
        for (String phone : List.of("13700000032", "13700000033")) {
            CrmOpportunity edit = new CrmOpportunity();
            edit.setId(o.getId());
            edit.setContact(contact("三号赵一", phone));
            opportunityService.updateOpportunity(edit);
        }
        assertEquals(List.of("13700000033"), contactService.getContactPage(1, 10, "三号赵一", c.getId()).getRecords()
                .stream().map(CrmContact::getPhone).toList());

        // Both filter combinations are expected to find exactly the two leads this test made, the
        // original and dup.
        assertEquals(2, opportunityService.getOpportunityPage(1, 10, "三号", null, null, u, null, null, null, null).getTotal());
        assertEquals(2, opportunityService.getOpportunityPage(1, 10, null, null, null, null, 0, 3, null, u).getTotal());
        CrmOpportunity upd = new CrmOpportunity();
        upd.setId(dup.getId());
        upd.setDescription("改过");
        opportunityService.updateOpportunity(upd);
        assertEquals("改过", opportunityService.getOpportunity(dup.getId()).getDescription());
        opportunityService.deleteOpportunity(dup.getId());
        // After delete, getOpportunity throws a RuntimeException with a not-found-or-deleted
        // message.
        RuntimeException r = assertThrows(RuntimeException.class, () -> opportunityService.getOpportunity(dup.getId()));
        assertEquals("销售线索不存在或已删除", r.getMessage());
    }

    @Test
    void stageChangesWriteFollowUpsAndWinningMakesOneContract() {
        String u = user("won");
        CrmCustomer c = customer("三号赢单客户", u);
        CrmOpportunity o = lead("三号赢单客户", u, "800", null);
        // Moving to proposal is expected to change the probability to 50, so the probability
        // follows the stage.
        opportunityService.updateStage(o.getId(), "proposal");
        assertEquals(50, opportunityService.getOpportunity(o.getId()).getProbability());
        // won is applied twice and writes two STAGE:won follow-ups, yet the check below still
        // expects only one contract for the lead.
        opportunityService.updateStage(o.getId(), "won");
        opportunityService.updateStage(o.getId(), "won");
        assertEquals(List.of("STAGE:proposal", "STAGE:won", "STAGE:won"), followUps(o.getId()));
        List<CrmContract> contracts = contracts(o.getId());
        assertEquals(1, contracts.size());
        // compareTo is used because BigDecimal.equals also compares scale, so 800 and 800.00 would
        // not be equal.
        assertEquals(0, new BigDecimal("800").compareTo(contracts.get(0).getAmount()));
        assertEquals(c.getId() + "/" + u, contracts.get(0).getCustomerId() + "/" + contracts.get(0).getOwnerId());
        CrmCustomer after = customerService.getCustomerById(c.getId());
        // Winning is expected to set the customer's deal status to E while the customer stays
        // active.
        assertEquals("E/active", after.getDealStatus() + "/" + after.getStatus());
        RuntimeException r = assertThrows(RuntimeException.class, () -> opportunityService.updateStage(o.getId(), "x"));
        assertEquals("无效的销售阶段：x", r.getMessage());

        CrmOpportunity o2 = lead("三号赢单客户", u, "200", null);
        CrmOpportunity upd = new CrmOpportunity();
        upd.setId(o2.getId());
        upd.setStage("won");
        // Changing stage through updateOpportunity is expected to behave like updateStage: one
        // follow-up, plus a contract for the lead's amount of 200.
        opportunityService.updateOpportunity(upd);
        assertEquals(List.of("STAGE:won"), followUps(o2.getId()));
        assertEquals(0, new BigDecimal("200").compareTo(contracts(o2.getId()).get(0).getAmount()));
    }

    @Test
    void releaseToPoolLosesTheLeadAndReleasesItsCustomer() {
        String u = user("release");
        CrmCustomer c = customer("三号放海客户", u);
        CrmOpportunity o = lead("三号放海客户", u, "100", null);
        // With false there is no rename. The later call with true instead expects the lead's
        // customer to go to the pool under the suggested name, while the same-named customer held
        // by u keeps its owner.
        opportunityService.releaseToPool(o.getId(), u, false);
        CrmOpportunity got = opportunityService.getOpportunity(o.getId());
        // Release is expected to set released to 1, stage to lost and probability to 0, and, like
        // a stage change, to write one STAGE:lost follow-up.
        assertEquals("1/lost/0", got.getReleased() + "/" + got.getStage() + "/" + got.getProbability());
        assertEquals(List.of("STAGE:lost"), followUps(o.getId()));
        assertNull(customerService.getCustomerById(c.getId()).getOwnerId());
        CrmOpportunity upd = new CrmOpportunity();
        upd.setId(o.getId());
        // Once released, the lead refuses any update, even one that sets no field.
        BusinessException e = assertThrows(BusinessException.class, () -> opportunityService.updateOpportunity(upd));
        assertEquals("该线索已放入公海，信息不可修改", e.getMessage());

        CrmOpportunity n = lead("三号重名客户", u, "100", null);
        // A second customer with the lead's customer name, owned by u, forces the name conflict
        // that checkReleasePoolDuplicate reports with the suffix _2.
        CrmCustomer held = customerService.createCustomerWithName("三号重名客户", u);
        Map<String, Object> check = opportunityService.checkReleasePoolDuplicate(n.getId(), u);
        assertEquals("true/三号重名客户_2/[三号重名客户]",
                check.get("duplicated") + "/" + check.get("suggestedName") + "/" + check.get("conflictNames"));
        opportunityService.releaseToPool(n.getId(), u, true);
        CrmCustomer renamed = customerService.getCustomerById(opportunityService.getOpportunity(n.getId()).getCustomerId());
        assertEquals("三号重名客户_2", renamed.getCustomerName());
        assertNull(renamed.getOwnerId());
        assertEquals(u, customerService.getCustomerById(held.getId()).getOwnerId());

        // This test created no customer with this name beforehand, yet after release the lead
        // points at a customer of that name with no owner.
        CrmOpportunity m = lead("三号新建放海客户", u, "100", null);
        opportunityService.releaseToPool(m.getId(), u, false);
        CrmCustomer made = customerService.getCustomerById(opportunityService.getOpportunity(m.getId()).getCustomerId());
        assertEquals("三号新建放海客户", made.getCustomerName());
        assertNull(made.getOwnerId());
    }

    @Test
    void statisticsAndFunnelSumAmountsWeightsAndWinRate() {
        String u = user("stats");
        CrmCustomer c = customer("三号统计客户", u);
        // The four leads add up to 2000: 1000 initial, 500 won, 300 lost and 200 negotiation.
        lead("三号统计客户", u, "1000", "initial");
        lead("三号统计客户", u, "500", "won");
        lead("三号统计客户", u, "300", "lost");
        lead("三号统计客户", u, "200", "negotiation");

        Map<String, Object> s = opportunityService.getStatistics(c.getId());
        // The map's values are joined in iteration order, so the expected string depends on the
        // order of the service's keys as well as on their values; 2000 is the sum of all four
        // amounts and 500 is the won amount.
        assertEquals("4 2 1 2000 840 500", String.join(" ", s.values().stream().map(this::plain).toList()));
        Map<String, Object> f = opportunityService.getFunnelStats(null, null, null, u, null, null);
        // Only the first nine values are compared. 1200 is 1000 plus 200 from the two leads still
        // open, and 840 equals 340 plus the won 500.
        assertEquals("4 2 1 1 50.0 2000 1200 340 840", String.join(" ",
                f.values().stream().limit(9).map(this::plain).toList()));
        // Each share is one lead out of four, 25.0; the two 0.0 entries are stages holding no
        // lead.
        assertEquals(List.of(25.0, 0.0, 0.0, 25.0, 25.0),
                ((List<?>) f.get("funnel")).stream().map(m -> ((Map<?, ?>) m).get("share")).toList());
        // With a different argument pattern, 3 first and the user third, the total is still
        // expected to count all four leads, as a Long.
        assertEquals(4L, opportunityService.getFunnelStats(3, null, u, null, null, null).get("total"));
    }

    /**
     * Strips trailing zeros so that a BigDecimal such as 2000.00 prints as 2000 and can be
     * compared as text.
     */
    private String plain(Object v) {
        return v instanceof BigDecimal b ? b.stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    /**
     * skipDuplicateCheck is set so that several leads for the same customer name can be added
     * without triggering the duplicate refusal.
     */
    private CrmOpportunity lead(String customerName, String owner, String amount, String stage) {
        CrmOpportunity o = new CrmOpportunity();
        o.setCustomerName(customerName);
        o.setEstimatedAmount(new BigDecimal(amount));
        o.setStage(stage);
        o.setSkipDuplicateCheck(true);
        opportunityService.addOpportunity(o, owner);
        return o;
    }

    private CrmCustomer customer(String name, String owner) {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(name);
        c.setOwnerId(owner);
        c.setStatus("potential");
        customerService.addCustomer(c);
        return c;
    }

    private CrmContact contact(String name, String phone) {
        CrmContact c = new CrmContact();
        c.setContactName(name);
        c.setPhone(phone);
        return c;
    }

    private List<String> followUps(String oppId) {
        return followUpMapper.selectList(new LambdaQueryWrapper<CrmFollowUp>().eq(CrmFollowUp::getOpportunityId, oppId))
                .stream().map(CrmFollowUp::getContent).sorted().toList();
    }

    private List<CrmContract> contracts(String oppId) {
        return contractMapper.selectList(new LambdaQueryWrapper<CrmContract>().eq(CrmContract::getOpportunityId, oppId));
    }

    /**
     * The username is t3opp plus a per-test tag, so each test gets its own owner id.
     */
    private String user(String name) {
        SysUser u = new SysUser();
        u.setUsername("t3opp" + name);
        u.setRealName(name);
        userService.addUser(u);
        return u.getId();
    }
}
