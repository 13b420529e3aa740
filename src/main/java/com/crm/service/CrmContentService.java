/*
 * Declares content CRUD, publishing an item to a platform with a url, and listing by title,
 * platform and status, either unpaged or paged with scoping by data scope, department, user and an
 * admin flag.
 */
package com.crm.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmContent;

import java.util.List;

public interface CrmContentService {

    Page<CrmContent> getContentPage(int pageNum, int pageSize, String title, String platform, String status,
                                     Integer dataScope, String deptId, String userId, boolean isAdmin);

    CrmContent getContentById(String id);

    void addContent(CrmContent content, String userId);

    void updateContent(CrmContent content);

    void deleteContent(String id);

    void publishContent(String id, String platform, String url);

    List<CrmContent> getContentList(String title, String platform, String status);
}
