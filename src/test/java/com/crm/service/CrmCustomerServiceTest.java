/*
 * Covers the customer service: creation with contacts, code generation, naming rules, deletion and
 * release blocked by open leads, the shared pool, duplicate detection and the deal-status funnel.
 * Helpers create users, customers, contacts and sales leads through their services and read pool
 * membership through the pool page. Each test therefore sets up its own prefixed names in a shared
 * database. Owner id 1 resolves to the admin display name and may release customers owned by
 * others.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContact;
import com.crm.entity.CrmCustomer;
import com.crm.entity.CrmOpportunity;
import com.crm.entity.SysUser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmCustomerServiceTest extends IntegrationTest {

    @Autowired
    CrmCustomerService customerService;
    @Autowired
    CrmContactService contactService;
    @Autowired
    CrmOpportunityService opportunityService;
    @Autowired
    SysUserService userService;

    @Test
    void customersAreAddedWithContactsFoundAndCounted() {
        // Baselines are taken because other tests share the database.
        long all = customerService.countAll(), potential = customerService.countByStatus("potential");
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName("三号客户甲");
        c.setStatus("potential");
        c.setOwnerId("1");
        // Contacts attached to the customer are saved in the same addCustomer call.
        c.setContacts(List.of(contact("甲联系人一", null, null), contact("甲联系人二", null, null)));
        customerService.addCustomer(c);

        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The code is C, eight digits of today's date in basic ISO form, and a four-digit
        // sequence.
        assertTrue(c.getCustomerCode().matches("C" + today + "\\d{4}"), c.getCustomerCode());
        assertEquals(2, contactService.getContactPage(1, 10, null, c.getId()).getTotal());
        assertEquals(all + 1, customerService.countAll());
        assertEquals(potential + 1, customerService.countByStatus("potential"));
        // Filters by name fragment, status potential and owner 1, with the owner name joined in.
        List<CrmCustomer> page = customerService.getCustomerPage(1, 10, "三号客户", null, "potential", null, "1", null, null)
                .getRecords();
        assertEquals(List.of("三号客户甲"), page.stream().map(CrmCustomer::getCustomerName).toList());
        assertEquals("管理员", page.get(0).getOwnerName());
        assertEquals("三号客户甲", customerService.getCustomerById(c.getId()).getCustomerName());

        // Customer names must be unique.
        BusinessException e = assertThrows(BusinessException.class, () -> customer("三号客户甲", "1", null));
        assertEquals("客户名称已存在", e.getMessage());

        CrmCustomer x = customer("三号编号客户甲", "1", null), y = customer("三号编号客户乙", "1", null);
        customerService.deleteCustomer(x.getId());
        // Deleting x must not make a code repeat. A sequence derived from the remaining row count
        // would hand y's code out again here.
        assertNotEquals(y.getCustomerCode(), customer("三号编号客户丙", "1", null).getCustomerCode());
        CrmCustomer bad = new CrmCustomer();
        bad.setCustomerName("三号回滚客户");
        bad.setOwnerId("1");
        // This contact makes addCustomer throw, and the customer row is absent afterwards. So a
        // failing contact rolls back the customer too.
        bad.setContacts(List.of(contact("回滚联系人一", null, null), contact("回滚联系人二", "13800000001 / 13800000002 / 010-88886666", null)));
        assertThrows(Exception.class, () -> customerService.addCustomer(bad));
        assertEquals(0, customerService.getCustomerPage(1, 10, "三号回滚客户", null, null, null, null, null, null).getTotal());
    }

    @Test
    void nameIsLockedUnlessDraftAndDeleteWaitsForOpenLeads() {
        CrmCustomer saved = customer("三号锁名客户", "1", null);
        CrmCustomer upd = new CrmCustomer();
        upd.setId(saved.getId());
        upd.setCustomerName("三号锁名客户改");
        // A saved, non-draft customer's name cannot change.
        BusinessException e = assertThrows(BusinessException.class, () -> customerService.updateCustomer(upd));
        assertEquals("已保存的客户不允许修改客户名称", e.getMessage());

        CrmCustomer draft = customer("三号草稿客户", "1", null);
        upd.setId(draft.getId());
        // The same update object is pointed at the draft customer, whose name may change.
        customerService.updateCustomer(upd);
        assertEquals("三号锁名客户改", customerService.getCustomerById(draft.getId()).getCustomerName());
        upd.setCustomerName("三号锁名客户");
        // Renaming the draft back to the locked customer's name breaks the uniqueness rule.
        e = assertThrows(BusinessException.class, () -> customerService.updateCustomer(upd));
        assertEquals("客户名称已存在", e.getMessage());

        // An open lead blocks deletion, and the message gives the number of open leads and their
        // codes.
        CrmOpportunity lead = lead(saved, "100", "initial");
        e = assertThrows(BusinessException.class, () -> customerService.deleteCustomer(saved.getId()));
        assertEquals("该客户名下还有 1 个进行中的销售线索（编号：" + lead.getCustomerCode() + "），请先结案或转移后再删除",
                e.getMessage());
        // Moving the lead to lost closes it. Deletion then succeeds, and get reports the customer
        // as missing.
        opportunityService.updateStage(lead.getId(), "lost");
        customerService.deleteCustomer(saved.getId());
        e = assertThrows(BusinessException.class, () -> customerService.getCustomerById(saved.getId()));
        assertEquals("客户不存在", e.getMessage());
    }

    @Test
    void poolCustomersAreClaimedOnceAndNamesEnsured() {
        String u = user("pool1");
        // A pool customer has no owner and shows in the pool page until someone claims it.
        CrmCustomer p = customerService.createPoolCustomer("三号公海客户", null);
        assertEquals(List.of(p.getId()), poolIds("三号公海客户"));
        customerService.claimCustomer(p.getId(), u);
        assertEquals(u, customerService.getCustomerById(p.getId()).getOwnerId());
        assertEquals(List.of(), poolIds("三号公海客户"));
        // A second claim fails once the customer has an owner.
        BusinessException e = assertThrows(BusinessException.class, () -> customerService.claimCustomer(p.getId(), "1"));
        assertEquals("该客户已被领取，无法重复领取", e.getMessage());

        // The name is trimmed, and the existing customer's id is returned whoever passes in. An
        // unknown name creates a customer owned by the given user.
        assertEquals(p.getId(), customerService.ensureCustomerByName(" 三号公海客户 ", "1"));
        CrmCustomer made = customerService.getCustomerById(customerService.ensureCustomerByName("三号新名客户", u));
        assertEquals("三号新名客户", made.getCustomerName());
        assertEquals(u, made.getOwnerId());
        // Appends _n with the first free number: _2 while only the base name exists, _3 once _2 is
        // taken.
        assertEquals("三号公海客户_2", customerService.suggestRenamedName("三号公海客户"));
        CrmCustomer renamed = customerService.createCustomerWithName("三号公海客户_2", u);
        assertEquals(u, renamed.getOwnerId());
        assertEquals("三号公海客户_3", customerService.suggestRenamedName("三号公海客户"));
    }

    @Test
    void claimRenamesWhenTheClaimerHoldsTheName() {
        String u = user("claim1"), v = user("claim2");
        CrmCustomer held = customer("三号同名客户", u, null);
        CrmCustomer p2 = customerService.createPoolCustomer("三号同名客户", null);
        CrmCustomer p3 = customerService.createPoolCustomer("三号同名客户", null);
        CrmCustomer p4 = customerService.createPoolCustomer("三号同名客户", null);
        // The duplicate check before claiming reports three matches for p2 and user u.
        assertEquals(3, customerService.checkClaimDuplicate(p2.getId(), u).size());

        // u already holds the name, so u's claims get suffixes counting up from (2). v holds no
        // customer of that name and keeps the plain name.
        customerService.claimCustomer(p2.getId(), u);
        customerService.claimCustomer(p3.getId(), u);
        customerService.claimCustomer(p4.getId(), v);
        assertEquals("三号同名客户", customerService.getCustomerById(held.getId()).getCustomerName());
        assertEquals("三号同名客户 (2)", customerService.getCustomerById(p2.getId()).getCustomerName());
        assertEquals("三号同名客户 (3)", customerService.getCustomerById(p3.getId()).getCustomerName());
        assertEquals("三号同名客户", customerService.getCustomerById(p4.getId()).getCustomerName());
    }

    @Test
    void releaseOnlyByOwnerOrAdminAndNotTwice() {
        String u = user("rel1"), v = user("rel2");
        CrmCustomer a = customer("三号放回客户甲", u, null), b = customer("三号放回客户乙", u, null);
        // Only the owner can release; v is refused.
        BusinessException e = assertThrows(BusinessException.class, () -> customerService.releaseCustomer(a.getId(), v));
        assertEquals("只能将本人名下客户放入公海", e.getMessage());
        customerService.releaseCustomer(a.getId(), u);
        assertNull(customerService.getCustomerById(a.getId()).getOwnerId());
        e = assertThrows(BusinessException.class, () -> customerService.releaseCustomer(a.getId(), u));
        assertEquals("该客户已在公海", e.getMessage());
        // Owner id 1 releases a customer that belongs to u.
        customerService.releaseCustomer(b.getId(), "1");
        assertEquals(Set.of(a.getId(), b.getId()), Set.copyOf(poolIds("三号放回客户")));

        CrmCustomer c = customer("三号放回客户丙", u, null);
        // An open lead in negotiation blocks release as it blocks deletion.
        lead(c, "10", "negotiation");
        e = assertThrows(BusinessException.class, () -> customerService.releaseCustomer(c.getId(), u));
        assertTrue(e.getMessage().endsWith("请先结案或转移后再放入公海"), e.getMessage());
    }

    @Test
    void duplicatesAreFoundByNamePhoneAndContactWechat() {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName("三号查重客户");
        c.setPhone("13900000031");
        c.setOwnerId("1");
        // The contact's phone and wechat take part in duplicate checks, alongside the customer's
        // own name and phone.
        c.setContacts(List.of(contact("查重联系人", "13900000032", "sanhao_wx")));
        customerService.addCustomer(c);

        CrmCustomer probe = new CrmCustomer();
        probe.setCustomerName("三号查重客户");
        probe.setPhone("13900000031");
        probe.setContacts(List.of(contact(null, "13900000032", "sanhao_wx")));
        List<Map<String, Object>> hits = customerService.checkDuplicate(probe);
        // Hits come back labelled in the order name, customer phone, contact phone, wechat. A
        // contact-level hit also carries the customer, owner and contact names.
        assertEquals(List.of("客户名称=三号查重客户", "手机号=13900000031", "手机号=13900000032", "微信号=sanhao_wx"),
                hits.stream().map(h -> h.get("matchLabel") + "=" + h.get("matchValue")).toList());
        assertEquals("三号查重客户/管理员/查重联系人",
                hits.get(3).get("customerName") + "/" + hits.get(3).get("ownerName") + "/" + hits.get(3).get("contactName"));

        probe.setCustomerName("三号不重客户");
        probe.setPhone(null);
        probe.setContacts(null);
        // With no matching name, phone or contacts the result is an empty list, not null.
        assertEquals(List.of(), customerService.checkDuplicate(probe));
    }

    @Test
    void funnelCountsAndAmountsPerDealStatusWithWinRate() {
        String u = user("funnel");
        // Five customers for u with deal statuses A, A, E, C and F. Their leads are A1 100 open,
        // A2 50 open plus 999 lost, and E 300 won.
        CrmCustomer a1 = customer("三号漏斗A1", u, "A"), a2 = customer("三号漏斗A2", u, "A"),
                e = customer("三号漏斗E", u, "E");
        customer("三号漏斗C", u, "C");
        customer("三号漏斗F", u, "F");
        lead(a1, "100", "initial");
        lead(a2, "50", "proposal");
        lead(a2, "999", "lost");
        lead(e, "300", "won");

        Map<String, Object> f = customerService.getCustomerFunnelStats(null, null, null, u, null, null);
        // The first six map values are read in the map's iteration order. 450 is 100 + 50 + 300,
        // the lead amounts without the lost 999.
        assertEquals("5 3 1 1 50.0 450", String.join(" ", f.values().stream().limit(6).map(this::plain).toList()));
        // Counts are returned for every deal status from A to F, zeros included.
        assertEquals(Map.of("A", 2L, "B", 0L, "C", 1L, "D", 0L, "E", 1L, "F", 1L), f.get("stageCounts"));
        // Amounts per status leave out the lost lead: A is 100 + 50 = 150, E is 300.
        assertEquals(List.of("150", "0", "0", "0", "300", "0"),
                ((Map<?, ?>) f.get("stageAmounts")).values().stream().map(this::plain).toList());
        // Shares are percentages of the five customers: A 2 of 5 gives 40.0, C and E 1 of 5 give
        // 20.0. Only five entries appear, so F has no funnel step.
        assertEquals(List.of(40.0, 0.0, 20.0, 0.0, 20.0),
                ((List<?>) f.get("funnel")).stream().map(m -> ((Map<?, ?>) m).get("share")).toList());
        assertEquals(5L, customerService.getCustomerFunnelStats(3, null, u, null, null, null).get("total"));
    }

    /**
     * Status is draft only when the name contains the draft marker; otherwise it is potential.
     */
    private CrmCustomer customer(String name, String ownerId, String dealStatus) {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(name);
        c.setOwnerId(ownerId);
        c.setDealStatus(dealStatus);
        c.setStatus(name.contains("草稿") ? "draft" : "potential");
        customerService.addCustomer(c);
        return c;
    }

    /**
     * Strips trailing zeros so 450.00 and 450 give the same text. Other values go through
     * String.valueOf.
     */
    private String plain(Object v) {
        return v instanceof BigDecimal b ? b.stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    private CrmContact contact(String name, String phone, String wechat) {
        CrmContact c = new CrmContact();
        c.setContactName(name);
        c.setPhone(phone);
        c.setWechat(wechat);
        return c;
    }

    /**
     * Skips the opportunity duplicate check so several leads can be added for one customer. The
     * lead is added as the customer's owner.
     */
    private CrmOpportunity lead(CrmCustomer c, String amount, String stage) {
        CrmOpportunity o = new CrmOpportunity();
        o.setCustomerId(c.getId());
        o.setCustomerName(c.getCustomerName());
        o.setEstimatedAmount(new BigDecimal(amount));
        o.setStage(stage);
        o.setSkipDuplicateCheck(true);
        opportunityService.addOpportunity(o, c.getOwnerId());
        return o;
    }

    /**
     * Ids of pool customers matching the name fragment, taken from the first page of 10.
     */
    private List<String> poolIds(String name) {
        return customerService.getCustomerPoolPage(1, 10, name, null, null).getRecords().stream()
                .map(CrmCustomer::getId).toList();
    }

    /**
     * Usernames get a t3 prefix; the generated user id is returned.
     */
    private String user(String name) {
        SysUser u = new SysUser();
        u.setUsername("t3" + name);
        u.setRealName(name);
        userService.addUser(u);
        return u.getId();
    }
}
