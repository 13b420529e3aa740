/*
 * Looks up public information either by customer id or by keyword, each call taking a refresh
 * flag.
 */
package com.crm.service;

import com.crm.dto.PublicInfoResult;

public interface PublicInfoService {

    PublicInfoResult queryByCustomerId(String customerId, boolean refresh);

    PublicInfoResult queryByKeyword(String keyword, boolean refresh);
}
