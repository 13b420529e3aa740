package com.crm.service;

import java.util.List;
import java.util.Map;

public interface AiFollowUpService {

    Map<String, Object> generateScript(List<String> customerIds, String goal);

    Map<String, Object> batchSend(String scriptText, List<Map<String, Object>> addressees);
}
