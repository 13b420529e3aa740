/*
 * Declares message template CRUD, paging by channel, status and keyword, a status toggle by id,
 * and a test send to a receiver with a parameter map that returns a string.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmMessageTemplate;

import java.util.Map;

public interface CrmMessageTemplateService {

    IPage<CrmMessageTemplate> getTemplatePage(int pageNum, int pageSize, String channel, String status,
                                               String keyword);

    CrmMessageTemplate getTemplateById(String id);

    void addTemplate(CrmMessageTemplate template);

    void updateTemplate(CrmMessageTemplate template);

    void deleteTemplate(String id);

    void toggleStatus(String id);

    String sendTest(String id, String receiver, Map<String, Object> params);
}
