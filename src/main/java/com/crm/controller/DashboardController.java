/*
 * Builds the workbench statistics for GET /dashboard/stats by asking the customer and contract
 * services for four figures and putting them into one map under fixed keys, then wrapping it in
 * Result.
 */
package com.crm.controller;

import com.crm.common.Result;
import com.crm.service.CrmContractService;
import com.crm.service.CrmCustomerService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 工作台统计概览
 */
@RestController
@RequestMapping("/dashboard")
public class DashboardController {

    private final CrmCustomerService customerService;
    private final CrmContractService contractService;

    public DashboardController(CrmCustomerService customerService,
                               CrmContractService contractService) {
        this.customerService = customerService;
        this.contractService = contractService;
    }

    @GetMapping("/stats")
    public Result<Map<String, Object>> stats() {
        // A HashMap keeps no order, so the client must read each figure by its key name rather
        // than by position; the key names are the contract with the client.
        Map<String, Object> stats = new HashMap<>();
        stats.put("customerCount", customerService.countAll());
        // The status string "active" is passed as it stands, so this count covers only customers
        // the service matches to that literal.
        stats.put("activeCustomerCount", customerService.countByStatus("active"));
        stats.put("contractCount", contractService.countAll());
        stats.put("contractAmount", contractService.sumContractAmount());
        return Result.success(stats);
    }
}
