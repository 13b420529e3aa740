package com.crm.dto;

import lombok.Data;

/**
 * AI智能问答响应 DTO
 */
@Data
public class AiChatResponse {

    /** 回复内容 */
    private String content;

    /** 实际使用的模型 */
    private String model;
}
