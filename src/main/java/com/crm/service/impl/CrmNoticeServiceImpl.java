/*
 * Manages notices through a mapper: paged and single reads, create, edit, delete, state changes
 * between draft, published and cancelled, and a pinned flag toggle. Every read path passes its
 * rows through fillLabels, which adds display labels derived from the stored type, status and
 * priority codes. Each state change first loads the row to check that it exists and what its
 * current status is. It then writes a fresh entity holding only the id and the changed values. A
 * missing row surfaces as a BusinessException.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmNotice;
import com.crm.mapper.CrmNoticeMapper;
import com.crm.service.CrmNoticeService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 通知公告Service实现
 */
@Service
public class CrmNoticeServiceImpl implements CrmNoticeService {

    private final CrmNoticeMapper noticeMapper;

    public CrmNoticeServiceImpl(CrmNoticeMapper noticeMapper) {
        this.noticeMapper = noticeMapper;
    }

    @Override
    public IPage<CrmNotice> getNoticePage(int pageNum, int pageSize, String keyword,
                                           String noticeType, String status, String priority) {
        // Blank filters become null, so the mapper gets either real text or null and never an
        // empty or whitespace-only string.
        Page<CrmNotice> page = new Page<>(pageNum, pageSize);
        IPage<CrmNotice> result = noticeMapper.selectNoticePage(page,
                StringUtils.hasText(keyword) ? keyword : null,
                StringUtils.hasText(noticeType) ? noticeType : null,
                StringUtils.hasText(status) ? status : null,
                StringUtils.hasText(priority) ? priority : null);
        // Labels are set on the page's record objects in place, so the returned page carries them.
        fillLabels(result.getRecords());
        return result;
    }

    @Override
    public CrmNotice getNoticeById(String id) {
        CrmNotice notice = noticeMapper.selectById(id);
        if (notice == null) {
            throw new BusinessException("通知公告不存在");
        }
        // List.of wraps the single row so the shared label routine can be reused for one notice.
        fillLabels(List.of(notice));
        return notice;
    }

    @Override
    public void addNotice(CrmNotice notice, String currentUserId) {
        if (!StringUtils.hasText(notice.getTitle())) {
            throw new BusinessException(400, "公告标题不能为空");
        }
        if (!StringUtils.hasText(notice.getContent())) {
            throw new BusinessException(400, "公告内容不能为空");
        }
        // matches needs the whole string to equal one alternative and is case sensitive, so
        // "Notice", "" or any unknown code falls back just as null does; for example, priority
        // "urgent" or "High" becomes "medium".
        if (notice.getNoticeType() == null || !notice.getNoticeType().matches("notice|announcement")) {
            notice.setNoticeType("notice");
        }
        if (notice.getPriority() == null || !notice.getPriority().matches("high|medium|low")) {
            notice.setPriority("medium");
        }
        if (notice.getStatus() == null || !notice.getStatus().matches("draft|published|cancelled")) {
            notice.setStatus("draft");
        }
        // The publisher is always the caller, and any publisher id sent in the request is
        // overwritten.
        notice.setPublisherId(currentUserId);
        noticeMapper.insert(notice);
    }

    @Override
    public void updateNotice(CrmNotice notice) {
        CrmNotice db = noticeMapper.selectById(notice.getId());
        if (db == null) {
            throw new BusinessException("通知公告不存在");
        }
        // Only title and content are checked here; type, priority and status are written as
        // received, without the defaults applied in addNotice.
        if (!StringUtils.hasText(notice.getTitle())) {
            throw new BusinessException(400, "公告标题不能为空");
        }
        if (!StringUtils.hasText(notice.getContent())) {
            throw new BusinessException(400, "公告内容不能为空");
        }
        noticeMapper.updateById(notice);
    }

    @Override
    public void deleteNotice(String id) {
        CrmNotice db = noticeMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("通知公告不存在");
        }
        noticeMapper.deleteById(id);
    }

    @Override
    public void publishNotice(String id) {
        CrmNotice db = noticeMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("通知公告不存在");
        }
        // Both drafts and cancelled notices pass this check, so a cancelled notice can be
        // published again and gets a new publish time.
        if ("published".equals(db.getStatus())) {
            throw new BusinessException("该公告已发布");
        }
        // A new entity with just the id, status and time is written instead of the loaded row, so
        // the update carries only those values.
        CrmNotice update = new CrmNotice();
        update.setId(id);
        update.setStatus("published");
        update.setPublishTime(LocalDateTime.now());
        noticeMapper.updateById(update);
    }

    @Override
    public void cancelNotice(String id) {
        CrmNotice db = noticeMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("通知公告不存在");
        }
        // Only a published notice can be cancelled; drafts and already cancelled notices are
        // rejected.
        if (!"published".equals(db.getStatus())) {
            throw new BusinessException("仅已发布的公告可撤销");
        }
        CrmNotice update = new CrmNotice();
        update.setId(id);
        update.setStatus("cancelled");
        noticeMapper.updateById(update);
    }

    @Override
    public List<CrmNotice> getLatestPublished(int limit) {
        List<CrmNotice> list = noticeMapper.selectLatestPublished(limit);
        fillLabels(list);
        return list;
    }

    @Override
    public void toggleTop(String id) {
        CrmNotice db = noticeMapper.selectById(id);
        if (db == null) {
            throw new BusinessException("通知公告不存在");
        }
        CrmNotice update = new CrmNotice();
        update.setId(id);
        // Null, or any value other than 1, counts as not pinned and becomes 1; only 1 becomes 0.
        // For example: null gives 1, 1 gives 0, and 2 gives 1.
        update.setIsTop(db.getIsTop() != null && db.getIsTop() == 1 ? 0 : 1);
        noticeMapper.updateById(update);
    }

    /**
     * The lookup maps are rebuilt on every call. getOrDefault falls back to the raw code, so an
     * unknown code such as "urgent" is shown as itself, and a null code leaves a null label.
     */
    private void fillLabels(List<CrmNotice> notices) {
        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("notice", "通知");
        typeMap.put("announcement", "公告");

        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("draft", "草稿");
        statusMap.put("published", "已发布");
        statusMap.put("cancelled", "已撤销");

        Map<String, String> priorityMap = new HashMap<>();
        priorityMap.put("high", "高");
        priorityMap.put("medium", "中");
        priorityMap.put("low", "低");

        for (CrmNotice notice : notices) {
            notice.setNoticeTypeLabel(typeMap.getOrDefault(notice.getNoticeType(), notice.getNoticeType()));
            notice.setStatusLabel(statusMap.getOrDefault(notice.getStatus(), notice.getStatus()));
            notice.setPriorityLabel(priorityMap.getOrDefault(notice.getPriority(), notice.getPriority()));
        }
    }
}
