package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.dto.ContractSignDTO;
import com.crm.entity.CrmContract;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface CrmContractService {

    IPage<CrmContract> getContractPage(int pageNum, int pageSize, String keyword, String status,
                                       String signStatus, String ownerId, Integer dataScope, String userId);

    CrmContract getContractById(String id);

    void addContract(CrmContract contract);

    void updateContract(CrmContract contract);

    void updateContractStatus(String id, String status);

    void deleteContract(String id);

    void batchDeleteContract(List<String> ids);

    BigDecimal sumContractAmount();

    long countAll();

    CrmContract startSign(String customerId, ContractSignDTO dto);

    void completeSign(String contractId, String provider, String transactionId);

    String sendSms(String contractId, String phone);

    Map<String, Object> batchSendSms(List<String> contractIds, String template);
}
