/*
 * Declares notice CRUD with the current user's id on add, filtered paging, publishing and
 * cancelling, a top-flag toggle, and fetching at most a given number of latest published notices.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmNotice;

import java.util.List;

public interface CrmNoticeService {

    IPage<CrmNotice> getNoticePage(int pageNum, int pageSize, String keyword, String noticeType,
                                    String status, String priority);

    CrmNotice getNoticeById(String id);

    void addNotice(CrmNotice notice, String currentUserId);

    void updateNotice(CrmNotice notice);

    void deleteNotice(String id);

    void publishNotice(String id);

    void cancelNotice(String id);

    List<CrmNotice> getLatestPublished(int limit);

    void toggleTop(String id);
}
