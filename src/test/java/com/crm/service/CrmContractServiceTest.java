/*
 * Checks the contract service in three scenarios: creation rules with counts and sums, the signing
 * flow, and SMS notification. Customers are created through the customer service with a deal
 * status and an optional phone, and contracts through small builders. Sign records and message
 * rows are read straight from their mappers to verify what the service writes. The SMS test writes
 * access keys into the settings row with id 1 and evicts the cached settings key. It clears the
 * keys again in a finally block, so later checks and tests run without them.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.dto.ContractSignDTO;
import com.crm.entity.*;
import com.crm.mapper.CrmContractSignMapper;
import com.crm.mapper.CrmMessageMapper;
import com.crm.mapper.SysSettingMapper;
import com.crm.utils.RedisService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmContractServiceTest extends IntegrationTest {

    /**
     * The mappers and Redis are injected only to inspect rows the service writes and to reset the
     * cached settings.
     */
    @Autowired CrmContractService contractService;
    @Autowired CrmCustomerService customerService;
    @Autowired CrmContractSignMapper signMapper;
    @Autowired CrmMessageMapper messageMapper;
    @Autowired SysSettingMapper settingMapper;
    @Autowired RedisService redisService;

    @Test
    void contractsOnlyForDealCustomersWithDefaultsSumsAndCounts() {
        // The count and sum are captured first because the shared database may already hold
        // contracts; later checks compare against these baselines.
        long count = contractService.countAll();
        BigDecimal sum = contractService.sumContractAmount();
        String cid = customer("合同客户甲", "E", null);
        // Built but not saved, so the same object can be retried after a customer is attached.
        CrmContract bad = contract(null, "合同甲-无客户", null);
        assertEquals("请选择所属客户", assertThrows(BusinessException.class, () -> contractService.addContract(bad)).getMessage());
        // A customer with deal status B is refused; only deal status E may hold contracts.
        bad.setCustomerId(customer("合同客户乙", "B", null));
        assertEquals("仅客户状态为「E：合作客户」的客户才能创建合同",
                assertThrows(BusinessException.class, () -> contractService.addContract(bad)).getMessage());

        // No amount is given. The saved contract defaults to a zero amount, draft status and a
        // contract number starting with HT.
        CrmContract a = add(cid, "合同甲-一", null);
        CrmContract b = add(cid, "合同甲-二", "1234.50");
        CrmContract saved = contractService.getContractById(a.getId());
        assertEquals("draft", saved.getStatus());
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getAmount()));
        assertTrue(saved.getContractNo().startsWith("HT"));
        assertEquals(count + 2, contractService.countAll());
        // The sum grows by 1234.50 only, because contract a defaulted to zero. compareTo ignores
        // scale, so 1234.5 and 1234.50 count as equal.
        assertEquals(0, sum.add(new BigDecimal("1234.50")).compareTo(contractService.sumContractAmount()));

        // Status is changed through its own call. Then updateContract is sent with status null,
        // and the active filter below still finds b, so a null status does not overwrite the
        // stored one.
        contractService.updateContractStatus(b.getId(), "active");
        b.setContractName("合同甲-二改");
        b.setStatus(null);
        contractService.updateContract(b);
        // The name fragment, status, customer id and customer-name fragment all apply together.
        // The row comes back with the customer name joined in.
        List<CrmContract> page = contractService.getContractPage(1, 10, "合同甲", "active", cid, "客户甲", null, null).getRecords();
        assertEquals(1, page.size());
        assertEquals("合同甲-二改", page.get(0).getContractName());
        assertEquals("合同客户甲", page.get(0).getCustomerName());
        assertEquals(2, contractService.getContractPage(1, 10, null, null, cid, null, null, null).getTotal());

        contractService.deleteContract(a.getId());
        // Once deleted, a contract reads as missing through both get and delete.
        assertEquals("合同不存在", assertThrows(BusinessException.class, () -> contractService.getContractById(a.getId())).getMessage());
        assertEquals("合同不存在", assertThrows(BusinessException.class, () -> contractService.deleteContract(a.getId())).getMessage());
        // Batch delete of the last one brings the count back to the baseline.
        contractService.batchDeleteContract(List.of(b.getId()));
        assertEquals(count, contractService.countAll());
    }

    @Test
    void signingMakesPendingRecordThenMarksBothSigned() {
        CrmContract c = add(customer("签署客户", "E", null), "签署合同", "10");
        ContractSignDTO dto = new ContractSignDTO();
        // An empty DTO is rejected for the missing signer name.
        assertEquals("签署人姓名不能为空", assertThrows(BusinessException.class, () -> contractService.startSign(c.getId(), dto)).getMessage());
        dto.setSignerName("张三");
        dto.setSignerPhone("13900000001");
        CrmContract started = contractService.startSign(c.getId(), dto);
        // The sign URL embeds the contract id and a query parameter. The same URL is stored on the
        // contract and on its sign record.
        assertTrue(started.getSignUrl().startsWith("/contract/sign/" + c.getId() + "?sign="));
        CrmContract stored = contractService.getContractById(c.getId());
        assertEquals("signing", stored.getSignStatus());
        assertEquals(started.getSignUrl(), stored.getSignUrl());
        // startSign created exactly one record for the contract: type customer, status pending.
        CrmContractSign sign = signs(c.getId()).get(0);
        assertEquals(List.of("pending", "customer", "张三", started.getSignUrl()),
                List.of(sign.getStatus(), sign.getSignType(), sign.getSignerName(), sign.getSignUrl()));

        // completeSign replaces the signer name with the one passed in and records the IP and the
        // signing time. It marks both the contract and the sign record as signed.
        contractService.completeSign(c.getId(), "张三丰", "10.0.0.8");
        stored = contractService.getContractById(c.getId());
        assertEquals("signed", stored.getSignStatus());
        assertNotNull(stored.getSignedTime());
        sign = signs(c.getId()).get(0);
        assertEquals(List.of("signed", "张三丰", "10.0.0.8"), List.of(sign.getStatus(), sign.getSignerName(), sign.getIp()));
        assertNotNull(sign.getSignedTime());
    }

    @Test
    void smsIsSentRecordedAndRefusedForDraftOrNoPhone() {
        String phone = "13911112222";
        CrmContract ok = add(customer("短信客户", "E", phone), "短信合同", "5");
        // ok and noPhone are moved to active; draft keeps its initial draft status, so the service
        // refuses it.
        contractService.updateContractStatus(ok.getId(), "active");
        CrmContract draft = add(ok.getCustomerId(), "短信草稿合同", "5");
        CrmContract noPhone = add(customer("无手机客户", "E", null), "无手机合同", "5");
        contractService.updateContractStatus(noPhone.getId(), "active");
        setSmsKeys("ak", "sk");
        try {
            // With keys configured, the send returns the channel name. The contract stores that
            // channel, a sent flag of 1 and a send time, and one sms message row with success
            // status is logged under the customer phone.
            assertEquals("aliyun", contractService.sendSms(ok.getId(), "您的合同已生效"));
            CrmContract sent = contractService.getContractById(ok.getId());
            assertEquals(1, sent.getSmsSent());
            assertEquals("aliyun", sent.getSmsChannel());
            assertNotNull(sent.getSmsSendTime());
            CrmMessage msg = messages(phone).get(0);
            assertEquals(List.of("sms", "您的合同已生效", "success"), List.of(msg.getChannel(), msg.getContent(), msg.getStatus()));
            assertEquals("草稿状态合同不可发送短信通知",
                    assertThrows(BusinessException.class, () -> contractService.sendSms(draft.getId(), "x")).getMessage());
            assertEquals("客户未关联手机号，无法发送短信通知",
                    assertThrows(BusinessException.class, () -> contractService.sendSms(noPhone.getId(), "x")).getMessage());

            // The batch goes on past failures: one success and two failures, with failed names in
            // input order and a suffix on the draft contract. draft shares ok's customer phone,
            // yet the message count is only 2, so a draft refusal writes no message row.
            Map<String, Object> r = contractService.batchSendSms(List.of(ok.getId(), draft.getId(), noPhone.getId()), "批量通知");
            assertEquals(1, r.get("success"));
            assertEquals(2, r.get("failed"));
            assertEquals(List.of("短信草稿合同(草稿)", "无手机合同"), r.get("failedNames"));
            assertEquals(2, messages(phone).size());
        } finally {
            // Runs even if an assertion above fails, so the keys never leak into other tests.
            setSmsKeys(null, null);
        }
        // Without keys the send fails, but a message row with status fail is still logged for the
        // phone.
        assertEquals("短信服务未配置，请在系统设置中配置短信密钥",
                assertThrows(BusinessException.class, () -> contractService.sendSms(ok.getId(), "未配置")).getMessage());
        assertEquals("fail", messages(phone).stream().filter(m -> "未配置".equals(m.getContent())).findFirst().get().getStatus());
    }

    /**
     * Returns the generated customer id. Deal status E is the one that allows contracts.
     */
    private String customer(String name, String dealStatus, String phone) {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(name);
        c.setDealStatus(dealStatus);
        c.setPhone(phone);
        customerService.addCustomer(c);
        return c.getId();
    }

    private CrmContract contract(String customerId, String name, String amount) {
        CrmContract c = new CrmContract();
        c.setCustomerId(customerId);
        c.setContractName(name);
        c.setAmount(amount == null ? null : new BigDecimal(amount));
        return c;
    }

    private CrmContract add(String customerId, String name, String amount) {
        CrmContract c = contract(customerId, name, amount);
        contractService.addContract(c);
        return c;
    }

    private List<CrmContractSign> signs(String contractId) {
        return signMapper.selectList(new LambdaQueryWrapper<CrmContractSign>().eq(CrmContractSign::getContractId, contractId));
    }

    private List<CrmMessage> messages(String phone) {
        return messageMapper.selectList(new LambdaQueryWrapper<CrmMessage>().eq(CrmMessage::getReceiver, phone));
    }

    /**
     * The settings columns are updated directly, not through the service. The cached sys:setting
     * entry is deleted so the service does not keep reading the old copy.
     */
    private void setSmsKeys(String id, String secret) {
        settingMapper.update(null, new LambdaUpdateWrapper<SysSetting>().eq(SysSetting::getId, "1")
                .set(SysSetting::getSmsAccessKeyId, id).set(SysSetting::getSmsAccessKeySecret, secret));
        redisService.delete("sys:setting");
    }
}
