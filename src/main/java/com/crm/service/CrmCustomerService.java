/*
 * Declares customer operations over owned customers and a pool: paging scoped by data scope and
 * department, separate pool paging, claiming and releasing a customer for a user, duplicate checks
 * for claims and for whole records, creation helpers that work from a name, CRUD, counts overall
 * and by status, and funnel statistics.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmCustomer;

import java.util.List;
import java.util.Map;

public interface CrmCustomerService {

    IPage<CrmCustomer> getCustomerPage(int pageNum, int pageSize, String customerName, String customerLevel,
                                        String status, String dealStatus, String ownerId, Integer dataScope, String deptId);

    IPage<CrmCustomer> getCustomerPoolPage(int pageNum, int pageSize, String customerName,
                                            String customerLevel, String status);

    String ensureCustomerByName(String customerName, String userId);

    void claimCustomer(String customerId, String userId);

    /**
     * Returns customers rather than a yes or no answer, so a caller can show the matches for this
     * customer and user before claiming.
     */
    List<CrmCustomer> checkClaimDuplicate(String customerId, String userId);

    void releaseCustomer(String customerId, String userId);

    CrmCustomer createPoolCustomer(String customerName, String userId);

    String suggestRenamedName(String customerName);

    CrmCustomer createCustomerWithName(String customerName, String userId);

    CrmCustomer getCustomerById(String id);

    void addCustomer(CrmCustomer customer);

    void updateCustomer(CrmCustomer customer);

    void deleteCustomer(String id);

    long countAll();

    long countByStatus(String status);

    List<Map<String, Object>> checkDuplicate(CrmCustomer customer);

    /**
     * Takes both a userId and an ownerId alongside the data scope and department, with the start
     * and end dates passed as strings.
     */
    Map<String, Object> getCustomerFunnelStats(Integer dataScope, String deptId, String userId,
                                                String ownerId, String startDate, String endDate);
}
