/*
 * Serves public company information under /public-info, either for an existing customer by ID or
 * for a free keyword. Both endpoints pass straight to the public-info service and wrap its result
 * in Result. The refresh flag, false unless given, is forwarded as it stands, and the service
 * decides what it changes.
 */
package com.crm.controller;

import com.crm.common.Result;
import com.crm.dto.PublicInfoResult;
import com.crm.service.PublicInfoService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公开信息查询：按客户或关键词查询企业公开信息。
 */
@RestController
@RequestMapping("/public-info")
public class PublicInfoController {

    private final PublicInfoService publicInfoService;

    public PublicInfoController(PublicInfoService publicInfoService) {
        this.publicInfoService = publicInfoService;
    }

    /** 按客户 ID 查询 */
    @GetMapping("/customer/{id}")
    public Result<PublicInfoResult> queryByCustomer(@PathVariable String id,
                                                    @RequestParam(defaultValue = "false") boolean refresh) {
        return Result.success(publicInfoService.queryByCustomerId(id, refresh));
    }

    /** 按关键词自由查询 */
    @GetMapping("/company")
    public Result<PublicInfoResult> queryByKeyword(@RequestParam String keyword,
                                                   @RequestParam(defaultValue = "false") boolean refresh) {
        // keyword is a required parameter, so Spring rejects a request without it before the
        // service is called.
        return Result.success(publicInfoService.queryByKeyword(keyword, refresh));
    }
}
