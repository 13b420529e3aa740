/*
 * Holds an AI chat request as a list of messages; Lombok's @Data generates the accessors.
 */
package com.crm.dto;

import java.util.List;

import lombok.Data;

/**
 * AI智能问答请求 DTO
 */
@Data
public class AiChatRequest {

    /** 对话消息列表 */
    private List<ChatMessage> messages;

    /**
     * One message in the list, pairing a role string with its content; neither field is validated
     * here.
     */
    @Data
    public static class ChatMessage {
        /** 角色 */
        private String role;
        /** 消息内容 */
        private String content;
    }
}
