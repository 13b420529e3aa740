/*
 * Serves content items from CrmContentMapper and adds display labels before returning them. Reads
 * go through the mapper and then fillLabels, which writes a platform label and a status label onto
 * each entity. Paging happens in memory over the full filtered list. Publishing records a
 * per-platform entry in a JSON map kept in the publishStatus text and marks the item published.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContent;
import com.crm.mapper.CrmContentMapper;
import com.crm.service.CrmContentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmContentServiceImpl implements CrmContentService {

    /**
     * The only platforms publishContent accepts; any other value is rejected there.
     */
    private static final List<String> PLATFORMS = Arrays.asList("xiaohongshu", "zhihu", "csdn");
    /**
     * Display label per platform code, used by fillLabels; a code not listed here is shown as its
     * raw code.
     */
    private static final Map<String, String> PLATFORM_LABELS = new HashMap<>();
    static {
        PLATFORM_LABELS.put("xiaohongshu", "小红书");
        PLATFORM_LABELS.put("zhihu", "知乎");
        PLATFORM_LABELS.put("csdn", "CSDN");
    }

    private final CrmContentMapper contentMapper;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public CrmContentServiceImpl(CrmContentMapper contentMapper) {
        this.contentMapper = contentMapper;
    }

    @Override
    public Page<CrmContent> getContentPage(int pageNum, int pageSize, String title, String platform, String status,
                                            Integer dataScope, String deptId, String userId, boolean isAdmin) {
        // Admins pass null instead of dataScope, so only non-admin users send a scope value;
        // deptId and userId are passed either way.
        List<CrmContent> list = contentMapper.selectContentList(title, platform, status,
                isAdmin ? null : dataScope, deptId, userId);
        fillLabels(list);

        // 内存分页
        int fromIndex = Math.min((pageNum - 1) * pageSize, list.size());
        int toIndex = Math.min(fromIndex + pageSize, list.size());

        // The total is the size of the whole filtered list, not of the slice.
        Page<CrmContent> page = new Page<>(pageNum, pageSize, list.size());
        page.setRecords(new ArrayList<>(list.subList(fromIndex, toIndex)));
        return page;
    }

    @Override
    public CrmContent getContentById(String id) {
        CrmContent content = contentMapper.selectById(id);
        if (content != null) {
            // Labels are filled only when a row is found; a missing id returns null rather than
            // throwing.
            fillLabels(Collections.singletonList(content));
        }
        return content;
    }

    @Override
    public void addContent(CrmContent content, String userId) {
        if (!StringUtils.hasText(content.getTitle())) {
            throw new BusinessException("标题不能为空");
        }
        // A blank status defaults to draft, and the creator always comes from the caller's userId.
        if (!StringUtils.hasText(content.getStatus())) {
            content.setStatus("draft");
        }
        content.setCreateBy(userId);
        contentMapper.insert(content);
    }

    @Override
    public void updateContent(CrmContent content) {
        CrmContent existing = contentMapper.selectById(content.getId());
        if (existing == null) {
            throw new BusinessException("图文不存在");
        }
        contentMapper.updateById(content);
    }

    @Override
    public void deleteContent(String id) {
        CrmContent existing = contentMapper.selectById(id);
        if (existing == null) {
            throw new BusinessException("图文不存在");
        }
        contentMapper.deleteById(id);
    }

    @Override
    public void publishContent(String id, String platform, String url) {
        if (!PLATFORMS.contains(platform)) {
            throw new BusinessException("不支持的发布平台");
        }
        CrmContent content = contentMapper.selectById(id);
        if (content == null) {
            throw new BusinessException("图文不存在");
        }
        Map<String, Object> publishMap = new HashMap<>();
        // Earlier platform entries are kept by parsing the stored JSON; unparsable text is
        // replaced by an empty map, which drops them.
        if (StringUtils.hasText(content.getPublishStatus())) {
            try {
                publishMap = objectMapper.readValue(content.getPublishStatus(), Map.class);
            } catch (Exception ignored) {
                publishMap = new HashMap<>();
            }
        }
        // Each entry holds status, url and a second-resolution local timestamp; publishing to the
        // same platform again overwrites its entry.
        Map<String, Object> item = new HashMap<>();
        item.put("status", "published");
        item.put("url", url);
        item.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        publishMap.put(platform, item);
        try {
            content.setPublishStatus(objectMapper.writeValueAsString(publishMap));
        } catch (Exception e) {
            content.setPublishStatus("{}");
        }
        // The overall status becomes published as soon as any one platform is published.
        content.setStatus("published");
        contentMapper.updateById(content);
    }

    @Override
    public List<CrmContent> getContentList(String title, String platform, String status) {
        // Nulls are passed for the scope arguments, so only the title, platform and status filters
        // apply.
        List<CrmContent> list = contentMapper.selectContentList(title, platform, status, null, null, null);
        fillLabels(list);
        return list;
    }

    /**
     * Mutates the given entities in place; any status other than published, including null, gets
     * the draft label.
     */
    private void fillLabels(List<CrmContent> contents) {
        for (CrmContent c : contents) {
            c.setPlatformLabel(PLATFORM_LABELS.getOrDefault(c.getPlatform(), c.getPlatform()));
            c.setStatusLabel("published".equals(c.getStatus()) ? "已发布" : "草稿");
        }
    }
}
