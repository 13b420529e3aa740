package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmNotice;

import java.util.List;

public interface CrmNoticeService {

    IPage<CrmNotice> getNoticePage(int pageNum, int pageSize, String keyword, String type,
                                    String status, String isTop);

    CrmNotice getNoticeById(String id);

    void addNotice(CrmNotice notice, String createerId);

    void updateNotice(CrmNotice notice);

    void deleteNotice(String id);

    void publishNotice(String id);

    void cancelNotice(String id);

    List<CrmNotice> getLatestPublished(int limit);

    void toggleTop(String id);
}
