/*
 * Declares feedback submission with the submitter's ids, names and ip, paging by keyword and an
 * Integer status, lookup, update, deletion and an unread count.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.Feedback;

public interface FeedbackService {

    void submit(String content, String contact, String userId, String username, String realName, String ip);

    IPage<Feedback> getPage(int pageNum, int pageSize, String keyword, Integer status);

    Feedback getById(String id);

    void update(Feedback feedback);

    void delete(String id);

    long getUnreadCount();
}
