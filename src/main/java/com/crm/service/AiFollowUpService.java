/*
 * Declares script generation for a list of customer ids and batch sending of item maps, each on a
 * channel and returning a result map.
 */
package com.crm.service;

import java.util.List;
import java.util.Map;

public interface AiFollowUpService {

    Map<String, Object> generateScript(List<String> customerIds, String channel);

    Map<String, Object> batchSend(String channel, List<Map<String, Object>> items);
}
