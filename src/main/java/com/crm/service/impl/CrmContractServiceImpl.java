/*
 * Manages contracts tied to customers: listing, create, update and delete, e-signing, and SMS
 * notification. Creation is allowed only for customers whose dealStatus is "E". Signing takes two
 * steps: startSign stores a pending sign record and a tokenized URL on the contract, then
 * completeSign marks the contract and every pending record for it as signed. SMS sends go through
 * SmsService and record the returned channel and send time on the contract, while the batch
 * variant collects per-item failures instead of stopping.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.dto.ContractSignDTO;
import com.crm.entity.CrmContract;
import com.crm.entity.CrmContractSign;
import com.crm.entity.CrmCustomer;
import com.crm.mapper.CrmContractMapper;
import com.crm.mapper.CrmContractSignMapper;
import com.crm.mapper.CrmCustomerMapper;
import com.crm.service.CrmContractService;
import com.crm.service.SmsService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmContractServiceImpl implements CrmContractService {

    private final CrmContractMapper contractMapper;
    private final CrmContractSignMapper signMapper;
    private final CrmCustomerMapper customerMapper;
    private final SmsService smsService;

    public CrmContractServiceImpl(CrmContractMapper contractMapper, CrmContractSignMapper signMapper,
                                   CrmCustomerMapper customerMapper, SmsService smsService) {
        this.contractMapper = contractMapper;
        this.signMapper = signMapper;
        this.customerMapper = customerMapper;
        this.smsService = smsService;
    }

    @Override
    public IPage<CrmContract> getContractPage(int pageNum, int pageSize, String contractName, String status,
                                               String customerId, String customerName, Integer dataScope, String deptId) {
        Page<CrmContract> page = new Page<>(pageNum, pageSize);
        // Blank text filters become null; customerId, dataScope and deptId are passed unchanged.
        return contractMapper.selectContractPage(page,
                StringUtils.hasText(contractName) ? contractName : null,
                StringUtils.hasText(status) ? status : null,
                customerId,
                StringUtils.hasText(customerName) ? customerName : null,
                dataScope, deptId);
    }

    @Override
    public CrmContract getContractById(String id) {
        CrmContract contract = contractMapper.selectById(id);
        // The signing and SMS methods call this, so a missing contract surfaces in them as this
        // business error.
        if (contract == null) throw new BusinessException("合同不存在");
        return contract;
    }

    @Override
    public void addContract(CrmContract contract) {
        if (contract.getCustomerId() == null) throw new BusinessException("请选择所属客户");
        CrmCustomer customer = customerMapper.selectById(contract.getCustomerId());
        if (customer == null) throw new BusinessException("关联客户不存在");
        // Only a customer with dealStatus "E" may own a contract; the message shows that code to
        // the user.
        if (!"E".equals(customer.getDealStatus())) {
            throw new BusinessException("仅客户状态为「E：合作客户」的客户才能创建合同");
        }
        // Defaults: status draft, amount zero, and a contract number of "HT" plus the current
        // epoch milliseconds.
        if (!StringUtils.hasText(contract.getStatus())) contract.setStatus("draft");
        if (contract.getAmount() == null) contract.setAmount(BigDecimal.ZERO);
        if (!StringUtils.hasText(contract.getContractNo())) contract.setContractNo("HT" + System.currentTimeMillis());
        contractMapper.insert(contract);
    }

    @Override
    public void updateContract(CrmContract contract) {
        CrmContract existing = contractMapper.selectById(contract.getId());
        if (existing == null) throw new BusinessException("合同不存在");
        contractMapper.updateById(contract);
    }

    @Override
    public void updateContractStatus(String id, String status) {
        CrmContract existing = contractMapper.selectById(id);
        if (existing == null) throw new BusinessException("合同不存在");
        // A fresh entity with only id and status set is passed to updateById, so the other fields
        // of the loaded row are not copied into it.
        CrmContract contract = new CrmContract();
        contract.setId(id);
        contract.setStatus(status);
        contractMapper.updateById(contract);
    }

    @Override
    public void deleteContract(String id) {
        CrmContract existing = contractMapper.selectById(id);
        if (existing == null) throw new BusinessException("合同不存在");
        contractMapper.deleteById(id);
    }

    @Override
    public void batchDeleteContract(List<String> ids) {
        // A null or empty list does nothing; the ids are not looked up before deleting.
        if (ids == null || ids.isEmpty()) return;
        contractMapper.deleteBatchIds(ids);
    }

    @Override
    public BigDecimal sumContractAmount() {
        // Loads every contract and sums the amounts in memory; starting from zero makes an empty
        // table sum to 0.
        List<CrmContract> list = contractMapper.selectList(null);
        return list.stream()
                .map(CrmContract::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public long countAll() {
        // A null wrapper counts all rows.
        return contractMapper.selectCount(null);
    }

    @Override
    public CrmContract startSign(String id, ContractSignDTO dto) {
        CrmContract contract = getContractById(id);
        if (!StringUtils.hasText(dto.getSignerName())) {
            throw new BusinessException("签署人姓名不能为空");
        }
        // The sign type defaults to customer when blank.
        String signType = StringUtils.hasText(dto.getSignType()) ? dto.getSignType() : "customer";

        // 生成带随机 token 的签署链接
        String signUrl = "/contract/sign/" + id + "?sign=" + UUID.randomUUID().toString().replace("-", "");

        CrmContractSign sign = new CrmContractSign();
        sign.setContractId(id);
        sign.setSignerName(dto.getSignerName());
        sign.setSignerPhone(dto.getSignerPhone());
        sign.setSignType(signType);
        sign.setSignUrl(signUrl);
        sign.setStatus("pending");
        signMapper.insert(sign);

        // The contract moves to signing after its pending record has been inserted.
        contract.setSignStatus("signing");
        contract.setSignUrl(signUrl);
        contractMapper.updateById(contract);
        return contract;
    }

    @Override
    public void completeSign(String id, String signerName, String ip) {
        // The contract is marked signed first, then its pending sign records are closed.
        CrmContract contract = getContractById(id);
        contract.setSignStatus("signed");
        contract.setSignedTime(LocalDateTime.now());
        contractMapper.updateById(contract);

        // 更新签署记录为已签
        List<CrmContractSign> signs = signMapper.selectList(
                new LambdaQueryWrapper<CrmContractSign>()
                        .eq(CrmContractSign::getContractId, id)
                        .eq(CrmContractSign::getStatus, "pending"));
        // Every pending record for this contract is set to signed with the current time; a null ip
        // or signerName leaves the stored value unchanged.
        for (CrmContractSign sign : signs) {
            sign.setStatus("signed");
            sign.setSignedTime(LocalDateTime.now());
            if (ip != null) sign.setIp(ip);
            if (signerName != null) sign.setSignerName(signerName);
            signMapper.updateById(sign);
        }
    }

    @Override
    public String sendSms(String id, String content) {
        CrmContract contract = getContractById(id);
        // Drafts cannot be notified, and a customer without a phone is rejected before any send
        // happens.
        if ("draft".equals(contract.getStatus())) {
            throw new BusinessException("草稿状态合同不可发送短信通知");
        }
        CrmCustomer customer = customerMapper.selectById(contract.getCustomerId());
        if (customer == null || !StringUtils.hasText(customer.getPhone())) {
            throw new BusinessException("客户未关联手机号，无法发送短信通知");
        }
        // The channel returned by SmsService is saved on the contract and also returned; smsSent
        // set to 1 marks the contract as notified.
        String channel = smsService.sendNotify(customer.getPhone(), content);
        contract.setSmsChannel(channel);
        contract.setSmsSent(1);
        contract.setSmsSendTime(LocalDateTime.now());
        contractMapper.updateById(contract);
        return channel;
    }

    @Override
    public Map<String, Object> batchSendSms(List<String> ids, String content) {
        int success = 0;
        int failed = 0;
        List<String> failedNames = new ArrayList<>();
        // Each id is handled on its own, so one failure does not stop the rest. Drafts are
        // reported as name plus a draft marker, and missing phones by name only. Exceptions, such
        // as an unknown id raised by getContractById, are reported as the id plus the message.
        for (String id : ids) {
            try {
                CrmContract contract = getContractById(id);
                if ("draft".equals(contract.getStatus())) { failed++; failedNames.add(contract.getContractName() + "(草稿)"); continue; }
                CrmCustomer customer = customerMapper.selectById(contract.getCustomerId());
                if (customer == null || !StringUtils.hasText(customer.getPhone())) { failed++; failedNames.add(contract.getContractName()); continue; }
                String channel = smsService.sendNotify(customer.getPhone(), content);
                contract.setSmsChannel(channel);
                contract.setSmsSent(1);
                contract.setSmsSendTime(LocalDateTime.now());
                contractMapper.updateById(contract);
                success++;
            } catch (Exception e) { failed++; failedNames.add(id + "(" + e.getMessage() + ")"); }
        }
        // Result keys are the success and failed counts plus failedNames; success plus failed
        // equals the number of ids.
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("failed", failed);
        result.put("failedNames", failedNames);
        return result;
    }
}
