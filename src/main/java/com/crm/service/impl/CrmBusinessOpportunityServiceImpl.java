/*
 * Manages business-opportunity records, mostly crawled ones, plus a per-user read-marker table.
 * Listing filters and orders a page, attaches type, status and expiry labels, then sets each row's
 * read flag from that user's markers in one batch query. saveCrawled inserts a crawled batch one
 * item at a time, truncating fields to column sizes, skipping duplicates by project number or
 * title within the same source, and letting single failures pass without stopping the batch.
 * Status and follow changes write a partial entity that carries only the id and the changed
 * fields. Deletes remove the matching read markers in the same transaction.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.crm.entity.CrmBusinessOpportunity;
import com.crm.entity.CrmBusinessOpportunityRead;
import com.crm.mapper.CrmBusinessOpportunityMapper;
import com.crm.mapper.CrmBusinessOpportunityReadMapper;
import com.crm.service.CrmBusinessOpportunityService;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class CrmBusinessOpportunityServiceImpl
        extends ServiceImpl<CrmBusinessOpportunityMapper, CrmBusinessOpportunity>
        implements CrmBusinessOpportunityService {

    /**
     * Holds one row per user and opportunity that the user has opened; the unread count and the
     * isRead flags are derived from it.
     */
    private final CrmBusinessOpportunityReadMapper readMapper;

    public CrmBusinessOpportunityServiceImpl(CrmBusinessOpportunityReadMapper readMapper) {
        this.readMapper = readMapper;
    }

    @Override
    public Page<CrmBusinessOpportunity> pageOpportunity(int pageNum, int pageSize, String keyword,
                                                        String type, String status, String region,
                                                        String industry, String userId) {
        LambdaQueryWrapper<CrmBusinessOpportunity> qw = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(keyword)) {
            // The keyword OR group is wrapped in and() so it is bracketed as a whole and the other
            // filters still apply to every match.
            qw.and(w -> w.like(CrmBusinessOpportunity::getTitle, keyword)
                    .or().like(CrmBusinessOpportunity::getProjectNo, keyword)
                    .or().like(CrmBusinessOpportunity::getSummary, keyword));
        }
        // Blank filters are dropped by the condition flag; type and status must match exactly,
        // while region and industry match substrings. Sorting by id after publish time keeps the
        // order stable when publish times are equal or null.
        qw.eq(StringUtils.hasText(type), CrmBusinessOpportunity::getType, type)
                .eq(StringUtils.hasText(status), CrmBusinessOpportunity::getStatus, status)
                .like(StringUtils.hasText(region), CrmBusinessOpportunity::getRegion, region)
                .like(StringUtils.hasText(industry), CrmBusinessOpportunity::getIndustry, industry)
                .orderByDesc(CrmBusinessOpportunity::getPublishTime)
                .orderByDesc(CrmBusinessOpportunity::getId);
        Page<CrmBusinessOpportunity> page = this.page(new Page<>(pageNum, pageSize), qw);
        for (CrmBusinessOpportunity o : page.getRecords()) {
            fillLabels(o);
        }
        // Runs after labelling and uses a single query for the whole page rather than one query
        // per row.
        fillRead(page.getRecords(), userId);
        return page;
    }

    @Override
    public void markRead(String userId, String opportunityId) {
        if (userId == null || opportunityId == null) return;
        long exist = readMapper.selectCount(new LambdaQueryWrapper<CrmBusinessOpportunityRead>()
                .eq(CrmBusinessOpportunityRead::getUserId, userId)
                .eq(CrmBusinessOpportunityRead::getOpportunityId, opportunityId));
        // Checking before inserting keeps repeated views from adding duplicate markers.
        if (exist > 0) return;
        CrmBusinessOpportunityRead r = new CrmBusinessOpportunityRead();
        r.setUserId(userId);
        r.setOpportunityId(opportunityId);
        r.setCreateTime(LocalDateTime.now());
        // A duplicate-key failure means the same pair already exists, so it is treated as already
        // read.
        try { readMapper.insert(r); } catch (DuplicateKeyException ignore) {}
    }

    @Override
    public long countUnread(String userId) {
        if (userId == null) return 0;
        return readMapper.countUnread(userId);
    }

    private void fillRead(List<CrmBusinessOpportunity> list, String userId) {
        // With no user or an empty page, isRead is left unset.
        if (userId == null || list == null || list.isEmpty()) return;
        Set<String> oppIds = new HashSet<>();
        for (CrmBusinessOpportunity o : list) if (o.getId() != null) oppIds.add(o.getId());
        if (oppIds.isEmpty()) return;
        Set<String> readIds = new HashSet<>();
        // Only the opportunity ids the user has read among this page's ids are loaded, e.g. page
        // ids {a,b,c} with markers for a and c give a and c true and b false.
        readMapper.selectList(new LambdaQueryWrapper<CrmBusinessOpportunityRead>()
                .select(CrmBusinessOpportunityRead::getOpportunityId)
                .eq(CrmBusinessOpportunityRead::getUserId, userId)
                .in(CrmBusinessOpportunityRead::getOpportunityId, oppIds))
                .forEach(r -> readIds.add(r.getOpportunityId()));
        for (CrmBusinessOpportunity o : list) {
            o.setIsRead(readIds.contains(o.getId()));
        }
    }

    @Override
    public CrmBusinessOpportunity getOpportunity(String id) {
        // A single record gets labels but no read flag.
        CrmBusinessOpportunity o = this.getById(id);
        if (o != null) fillLabels(o);
        return o;
    }

    @Override
    @Transactional
    public int saveCrawled(List<CrmBusinessOpportunity> list) {
        int added = 0;
        for (CrmBusinessOpportunity item : list) {
            // Items that are null or have no title are skipped and not counted.
            if (item == null || !StringUtils.hasText(item.getTitle())) continue;
            try {
                // 入库前按字段长度兜底截断
                sanitizeForSave(item);
                // Checked after truncation so the duplicate test compares the same values that
                // earlier saves stored.
                if (exists(item)) continue;
                // Defaults are applied only to empty fields, so values set by the crawler are
                // kept.
                if (!StringUtils.hasText(item.getType())) item.setType("project");
                if (!StringUtils.hasText(item.getStatus())) item.setStatus("new");
                item.setCreateTime(LocalDateTime.now());
                item.setUpdateTime(LocalDateTime.now());
                if (item.getIsDemo() == null) item.setIsDemo(0);
                this.save(item);
                added++;
            } catch (Exception e) {
                // 单条入库失败仅跳过本条，不中断整批任务
                log.warn("商机抓取单条入库失败，已跳过：【{}】原因：{}", item.getTitle(), briefMsg(e.getMessage()));
            }
        }
        // Counts only rows actually inserted, not duplicates, skipped items or failures.
        return added;
    }

    /** 按数据库字段长度兜底截断 */
    private void sanitizeForSave(CrmBusinessOpportunity item) {
        // Limits are counted in Java characters, e.g. a 600-character title keeps its first 500.
        item.setTitle(cut(item.getTitle(), 500));
        item.setSource(cut(item.getSource(), 100));
        item.setSourceUrl(cut(item.getSourceUrl(), 1000));
        item.setRegion(cut(item.getRegion(), 100));
        item.setIndustry(cut(item.getIndustry(), 100));
        item.setPublisher(cut(item.getPublisher(), 255));
        item.setProcurementMethod(cut(item.getProcurementMethod(), 50));
        item.setProjectNo(cut(item.getProjectNo(), 100));
        item.setSummary(cut(item.getSummary(), 30000));
    }

    private static String cut(String s, int max) {
        if (s == null) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Caps exception text at 200 characters so one log line stays short.
     */
    private static String briefMsg(String s) {
        if (s == null) return null;
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    private boolean exists(CrmBusinessOpportunity item) {
        LambdaQueryWrapper<CrmBusinessOpportunity> qw = new LambdaQueryWrapper<>();
        // A project number, when present, is the duplicate key instead of the title; the source
        // narrows the match only when it has text, so an item without a source matches a record
        // from any source.
        if (StringUtils.hasText(item.getProjectNo())) {
            qw.eq(CrmBusinessOpportunity::getProjectNo, item.getProjectNo());
            qw.eq(StringUtils.hasText(item.getSource()), CrmBusinessOpportunity::getSource, item.getSource());
            return this.count(qw) > 0;
        }
        qw.eq(CrmBusinessOpportunity::getTitle, item.getTitle());
        qw.eq(StringUtils.hasText(item.getSource()), CrmBusinessOpportunity::getSource, item.getSource());
        return this.count(qw) > 0;
    }

    @Override
    public void updateStatus(String id, String status, String username) {
        CrmBusinessOpportunity exist = this.getById(id);
        // Fails before building the update, so an unknown id is reported rather than silently
        // ignored.
        if (exist == null) throw new RuntimeException("商机不存在或已被删除");
        CrmBusinessOpportunity update = new CrmBusinessOpportunity();
        update.setId(id);
        update.setStatus(status);
        // Only "following" records who follows and when; every other status nulls both fields on
        // the update object.
        if ("following".equals(status)) {
            update.setFollowedBy(username);
            update.setFollowedTime(LocalDateTime.now());
        } else {
            update.setFollowedBy(null);
            update.setFollowedTime(null);
        }
        update.setUpdateTime(LocalDateTime.now());
        this.updateById(update);
    }

    @Override
    public void follow(String id, boolean follow, String username) {
        CrmBusinessOpportunity exist = this.getById(id);
        if (exist == null) throw new RuntimeException("商机不存在或已被删除");
        CrmBusinessOpportunity update = new CrmBusinessOpportunity();
        update.setId(id);
        // Unfollowing always resets the status to "new", whatever it was before following.
        if (follow) {
            update.setStatus("following");
            update.setFollowedBy(username);
            update.setFollowedTime(LocalDateTime.now());
        } else {
            update.setStatus("new");
            update.setFollowedBy(null);
            update.setFollowedTime(null);
        }
        update.setUpdateTime(LocalDateTime.now());
        this.updateById(update);
    }

    @Override
    @Transactional
    public void deleteOpportunity(String id) {
        if (id == null) return;
        // Both deletes share one transaction, so a failure in the marker delete also rolls back
        // removal of the opportunity.
        this.removeById(id);
        readMapper.delete(new LambdaQueryWrapper<CrmBusinessOpportunityRead>()
                .eq(CrmBusinessOpportunityRead::getOpportunityId, id));
    }

    @Override
    @Transactional
    public void batchDeleteOpportunity(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        // Null ids are dropped first; if none remain, nothing is deleted.
        List<String> validIds = ids.stream().filter(Objects::nonNull).toList();
        if (validIds.isEmpty()) return;
        this.removeByIds(validIds);
        readMapper.delete(new LambdaQueryWrapper<CrmBusinessOpportunityRead>()
                .in(CrmBusinessOpportunityRead::getOpportunityId, validIds));
    }

    private void fillLabels(CrmBusinessOpportunity o) {
        // Only "tender" gets the tender label; any other type, including null, gets the project
        // label, and unknown or null statuses show as new.
        o.setTypeLabel("tender".equals(o.getType()) ? "招投标" : "项目信息");
        switch (o.getStatus() == null ? "" : o.getStatus()) {
            case "following" -> o.setStatusLabel("跟进中");
            case "handled" -> o.setStatusLabel("已跟进");
            case "abandoned" -> o.setStatusLabel("已放弃");
            default -> o.setStatusLabel("新增");
        }
        // Expired only when a deadline exists and lies strictly before now; a null deadline is
        // never expired.
        o.setExpired(o.getDeadlineTime() != null && o.getDeadlineTime().isBefore(LocalDateTime.now()));
    }
}
