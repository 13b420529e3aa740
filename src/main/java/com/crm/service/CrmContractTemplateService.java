/*
 * Spring service that puts paging, lookup and validated create, update and delete of contract
 * templates on top of the template mapper. Each method calls the mapper directly. Lookup, update
 * and delete first read the row by id and throw BusinessException when it is absent. Creation
 * checks only that a name is present.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContractTemplate;
import com.crm.mapper.CrmContractTemplateMapper;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmContractTemplateService {

    private final CrmContractTemplateMapper templateMapper;

    public CrmContractTemplateService(CrmContractTemplateMapper templateMapper) {
        this.templateMapper = templateMapper;
    }

    public IPage<CrmContractTemplate> getTemplatePage(int pageNum, int pageSize, String keyword) {
        Page<CrmContractTemplate> page = new Page<>(pageNum, pageSize);
        // A non-blank keyword filters by fuzzy name match; otherwise every template is listed.
        // Both branches sort by most recent update time first.
        return templateMapper.selectPage(page, StringUtils.hasText(keyword)
                ? new LambdaQueryWrapper<CrmContractTemplate>()
                .like(CrmContractTemplate::getName, keyword)
                .orderByDesc(CrmContractTemplate::getUpdateTime)
                : new LambdaQueryWrapper<CrmContractTemplate>()
                .orderByDesc(CrmContractTemplate::getUpdateTime));
    }

    public CrmContractTemplate getTemplateById(String id) {
        CrmContractTemplate template = templateMapper.selectById(id);
        if (template == null) {
            throw new BusinessException("合同模板不存在");
        }
        return template;
    }

    public void addTemplate(CrmContractTemplate template) {
        // A null, empty or whitespace-only name is rejected before the insert.
        if (!StringUtils.hasText(template.getName())) {
            throw new BusinessException("模板名称不能为空");
        }
        templateMapper.insert(template);
    }

    public void updateTemplate(CrmContractTemplate template) {
        // The row is read first so that a missing template raises BusinessException instead of an
        // update that matches nothing.
        if (templateMapper.selectById(template.getId()) == null) {
            throw new BusinessException("合同模板不存在");
        }
        templateMapper.updateById(template);
    }

    public void deleteTemplate(String id) {
        if (templateMapper.selectById(id) == null) {
            throw new BusinessException("合同模板不存在");
        }
        templateMapper.deleteById(id);
    }
}
