/*
 * Takes contract templates through validation, creation, name-filtered paging, rename and
 * deletion. The first template's id is reused after it is deleted to confirm that get, update and
 * delete all report it as missing.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContractTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmContractTemplateServiceTest extends IntegrationTest {

    @Autowired CrmContractTemplateService templateService;

    @Test
    void templatesAddedPagedByNameEditedAndDeleted() {
        CrmContractTemplate empty = new CrmContractTemplate();
        // A template with no name is rejected.
        assertEquals("模板名称不能为空", assertThrows(BusinessException.class, () -> templateService.addTemplate(empty)).getMessage());
        CrmContractTemplate a = template("采购模板甲");
        template("采购模板乙");
        template("服务模板丙");
        // The name filter matches fragments: two of the three templates share this prefix.
        assertEquals(2, templateService.getTemplatePage(1, 10, "采购模板").getTotal());

        a.setName("采购模板甲改");
        templateService.updateTemplate(a);
        assertEquals("采购模板甲改", templateService.getTemplateById(a.getId()).getName());
        // Paging reflects the rename straight away.
        assertEquals(1, templateService.getTemplatePage(1, 10, "甲改").getTotal());

        templateService.deleteTemplate(a.getId());
        assertEquals("合同模板不存在", assertThrows(BusinessException.class, () -> templateService.getTemplateById(a.getId())).getMessage());
        assertEquals("合同模板不存在", assertThrows(BusinessException.class, () -> templateService.updateTemplate(a)).getMessage());
        assertEquals("合同模板不存在", assertThrows(BusinessException.class, () -> templateService.deleteTemplate(a.getId())).getMessage());
        // After the deletion only the second template still matches the prefix.
        assertEquals(1, templateService.getTemplatePage(1, 10, "采购模板").getTotal());
    }

    private CrmContractTemplate template(String name) {
        CrmContractTemplate t = new CrmContractTemplate();
        t.setName(name);
        templateService.addTemplate(t);
        return t;
    }
}
