package com.crm.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmContent;

import java.util.List;

public interface CrmContentService {

    Page<CrmContent> getContentPage(int pageNum, int pageSize, String keyword, String type, String status,
                                     Integer isTop, String startDate, String endDate, boolean sortByClickDesc);

    CrmContent getContentById(String id);

    void addContent(CrmContent content, String createerId);

    void updateContent(CrmContent content);

    void deleteContent(String id);

    void publishContent(String id, String status, String reason);

    List<CrmContent> getContentList(String type, String status, String keyword);
}
