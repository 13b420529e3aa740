/*
 * Contract for a question-answer knowledge base. It answers a free-text question, pages entries by
 * keyword and category, handles CRUD by id, and seeds default data, returning an int.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.dto.KnowledgeAnswer;
import com.crm.entity.KnowledgeQa;

public interface KnowledgeQaService {

    KnowledgeAnswer ask(String question);

    IPage<KnowledgeQa> getPage(int pageNum, int pageSize, String keyword, String category);

    KnowledgeQa getById(String id);

    void add(KnowledgeQa qa);

    void update(KnowledgeQa qa);

    void delete(String id);

    int initDefaultData();
}
