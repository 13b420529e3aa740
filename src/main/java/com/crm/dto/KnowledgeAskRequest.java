package com.crm.dto;

import lombok.Data;

/**
 * 客户知识库提问请求DTO
 */
@Data
public class KnowledgeAskRequest {

    /** 用户问题 */
    private String question;
}
