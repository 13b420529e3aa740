package com.crm.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 知识库答案响应DTO
 */
@Data
public class KnowledgeAnswer {

    /** 是否有匹配结果 */
    private boolean matched;

    /** 标准问题 */
    private String question;

    /** 答案 */
    private String answer;

    /** 所属分类 */
    private String category;

    /** 匹配分数 */
    private double score;

    /** 推荐可问的相关问题列表 */
    private List<String> recommends = new ArrayList<>();
}
