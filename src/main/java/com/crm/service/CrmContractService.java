/*
 * Declares contract operations: paging filtered by name, status and customer id or name and scoped
 * by data scope and department, CRUD with single and batch deletion, status updates, a total
 * amount and a count, a signing flow started with a ContractSignDTO and completed with signer name
 * and ip, and SMS sending for one contract or a batch.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.dto.ContractSignDTO;
import com.crm.entity.CrmContract;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface CrmContractService {

    IPage<CrmContract> getContractPage(int pageNum, int pageSize, String contractName, String status,
                                       String customerId, String customerName, Integer dataScope, String deptId);

    CrmContract getContractById(String id);

    void addContract(CrmContract contract);

    void updateContract(CrmContract contract);

    void updateContractStatus(String id, String status);

    void deleteContract(String id);

    void batchDeleteContract(List<String> ids);

    BigDecimal sumContractAmount();

    long countAll();

    CrmContract startSign(String id, ContractSignDTO dto);

    void completeSign(String id, String signerName, String ip);

    String sendSms(String id, String content);

    Map<String, Object> batchSendSms(List<String> ids, String content);
}
