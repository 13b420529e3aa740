package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.Feedback;

public interface FeedbackService {

    void submit(String userId, String type, String title, String content, String contact, String images);

    IPage<Feedback> getPage(int pageNum, int pageSize, String keyword, Integer type);

    Feedback getById(String id);

    void update(Feedback feedback);

    void delete(String id);

    long getUnreadCount();
}
