/*
 * Manages crawl source records through a MyBatis-Plus mapper: keyword-paged listing, insert,
 * update, delete and enable/disable. Add and update both run validate first, so a rule violation
 * throws BusinessException before any write. Toggle first confirms the row exists, then writes an
 * entity holding only the id and the new flag.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmCrawlSource;
import com.crm.mapper.CrmCrawlSourceMapper;
import com.crm.service.CrmCrawlSourceService;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmCrawlSourceServiceImpl implements CrmCrawlSourceService {

    private final CrmCrawlSourceMapper sourceMapper;

    public CrmCrawlSourceServiceImpl(CrmCrawlSourceMapper sourceMapper) {
        this.sourceMapper = sourceMapper;
    }

    @Override
    public Page<CrmCrawlSource> pageSource(int pageNum, int pageSize, String keyword) {
        LambdaQueryWrapper<CrmCrawlSource> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(keyword)) {
            // The two LIKE conditions sit inside one and() group, so the OR stays bracketed. A
            // null or blank keyword skips filtering and pages over all rows.
            wrapper.and(w -> w.like(CrmCrawlSource::getSourceName, keyword)
                    .or().like(CrmCrawlSource::getBaseUrl, keyword));
        }
        // Newest rows first, by descending id.
        wrapper.orderByDesc(CrmCrawlSource::getId);
        return sourceMapper.selectPage(new Page<>(pageNum, pageSize), wrapper);
    }

    @Override
    public void addSource(CrmCrawlSource source) {
        validate(source);
        // A new source with no enabled value starts enabled (1).
        if (source.getEnabled() == null) source.setEnabled(1);
        sourceMapper.insert(source);
    }

    @Override
    public void updateSource(CrmCrawlSource source) {
        if (source.getId() == null) {
            throw new BusinessException("数据源ID不能为空");
        }
        validate(source);
        sourceMapper.updateById(source);
    }

    @Override
    public void deleteSource(String id) {
        // The affected-row count is ignored, so an unknown id raises no error here.
        sourceMapper.deleteById(id);
    }

    @Override
    public void toggleSource(String id, Integer enabled) {
        CrmCrawlSource source = sourceMapper.selectById(id);
        if (source == null) {
            throw new BusinessException("数据源不存在");
        }
        // A fresh entity is built instead of reusing the loaded row, so only id and enabled are
        // given values.
        CrmCrawlSource update = new CrmCrawlSource();
        update.setId(id);
        // Anything other than exactly 1, including null, becomes 0. For example, enabled=2
        // disables the source.
        update.setEnabled(enabled != null && enabled == 1 ? 1 : 0);
        sourceMapper.updateById(update);
    }

    private void validate(CrmCrawlSource source) {
        if (!StringUtils.hasText(source.getSourceName())) {
            throw new BusinessException("数据源名称不能为空");
        }
        if (!StringUtils.hasText(source.getSourceType())) {
            throw new BusinessException("请选择数据源类型");
        }
        // The base URL is required only when the type is "custom"; other types may leave it blank.
        if ("custom".equals(source.getSourceType()) && !StringUtils.hasText(source.getBaseUrl())) {
            throw new BusinessException("自定义数据源必须填写接口地址");
        }
    }
}
