/*
 * Declares a single call that turns an AiChatRequest into an AiChatResponse.
 */
package com.crm.service;

import com.crm.dto.AiChatRequest;
import com.crm.dto.AiChatResponse;

/**
 * AI 智能问答服务接口。
 */
public interface AiService {

    AiChatResponse chat(AiChatRequest request);
}
