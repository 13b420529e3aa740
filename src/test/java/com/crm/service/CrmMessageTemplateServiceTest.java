/*
 * Integration test for message templates and their test-send path. The first test walks one
 * template through add, filtered paging, status toggling, rename and delete, and checks the
 * BusinessException messages for a duplicate code and a blank code. The second renders ${...}
 * placeholders for site, email and sms templates and reads the recorded messages back by template
 * id. SMS sending depends on keys in the system setting row, so smsKeys writes them straight to
 * the database and evicts the cached "sys:setting" entry so that the service reloads them.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.entity.CrmMessage;
import com.crm.entity.CrmMessageTemplate;
import com.crm.entity.SysSetting;
import com.crm.mapper.CrmMessageMapper;
import com.crm.mapper.SysSettingMapper;
import com.crm.utils.RedisService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmMessageTemplateServiceTest extends IntegrationTest {

    @Autowired
    CrmMessageTemplateService service;
    @Autowired
    CrmMessageMapper messageMapper;
    @Autowired
    SysSettingMapper settingMapper;
    @Autowired
    RedisService redisService;

    @Test
    void addPageToggleUpdateDelete() {
        CrmMessageTemplate t = template("MT6_A", "site", "你好${name}");
        // Reusing the code MT6_A is rejected even though the channel differs, so uniqueness rests
        // on the code alone.
        BusinessException e = assertThrows(BusinessException.class, () -> template("MT6_A", "sms", "x"));
        assertEquals("模板编码已存在", e.getMessage());
        e = assertThrows(BusinessException.class, () -> template(" ", "sms", "x"));
        assertEquals("请输入模板编码", e.getMessage());

        CrmMessageTemplate row = service.getTemplatePage(1, 10, "site", "enabled", "MT6_A").getRecords().get(0);
        assertEquals(t.getId(), row.getId());
        assertEquals("站内信", row.getChannelLabel());
        // The template starts enabled after add, so two toggles are expected to give disabled and
        // then enabled again.
        service.toggleStatus(t.getId());
        assertEquals("disabled", service.getTemplateById(t.getId()).getStatus());
        service.toggleStatus(t.getId());
        assertEquals("enabled", service.getTemplateById(t.getId()).getStatus());

        t.setTemplateName("改名6");
        service.updateTemplate(t);
        assertEquals("改名6", service.getTemplateById(t.getId()).getTemplateName());
        service.deleteTemplate(t.getId());
        e = assertThrows(BusinessException.class, () -> service.getTemplateById(t.getId()));
        assertEquals("模板不存在", e.getMessage());
    }

    @Test
    void sendTestRendersVarsAndRecordsSmsEmailAndSite() {
        Map<String, Object> p = Map.of("name", "李四");
        CrmMessageTemplate site = template("MT6_SITE", "site", "${name}您好，验证码${code}，${ unknown }");
        // p supplies only name, yet the expected text shows code rendered as 888888 and the spaced
        // ${ unknown } reduced to its bare trimmed name. The service therefore fills code itself
        // and leaves an unmatched key as plain text.
        assertEquals("李四您好，验证码888888，unknown", service.sendTest(site.getId(), "u1", p));
        CrmMessageTemplate mail = template("MT6_MAIL", "email", "尊敬的${name}");
        // customerName is also absent from p; the stored title checked at the end shows it
        // rendered as a sample company name.
        mail.setTitle("致${customerName}");
        service.updateTemplate(mail);
        service.sendTest(mail.getId(), "a@b.cn", p);
        CrmMessageTemplate sms = template("MT6_SMS", "sms", "${name}，金额${amount}");

        // Without SMS keys the send throws, but a fail row is still recorded, and it is one of the
        // two sms rows counted at the end.
        BusinessException e = assertThrows(BusinessException.class, () -> service.sendTest(sms.getId(), "139", p));
        assertEquals("发送失败：短信服务未配置，请在系统设置中配置短信密钥", e.getMessage());
        // An empty receiver is refused before sending; the final count of two sms rows shows that
        // this attempt records nothing.
        e = assertThrows(BusinessException.class, () -> service.sendTest(sms.getId(), "", p));
        assertEquals("请填写接收方（手机号 / 邮箱 / 用户ID）", e.getMessage());
        smsKeys("id6", "secret6");
        // The finally block resets both keys to null, so later tests see SMS as unconfigured again
        // even if the assertion fails.
        try {
            assertEquals("李四，金额10000", service.sendTest(sms.getId(), "13900000006", p));
        } finally {
            smsKeys(null, null);
        }

        CrmMessage m = messages(site).get(0);
        assertEquals("site/u1/success/test", m.getChannel() + "/" + m.getReceiver() + "/" + m.getStatus() + "/" + m.getBizType());
        m = messages(mail).get(0);
        assertEquals("email/致示例科技有限公司/尊敬的李四/success", m.getChannel() + "/" + m.getTitle() + "/" + m.getContent() + "/" + m.getStatus());
        // messages orders by status ascending, so "fail" sorts before "success" and indexes 0 and
        // 1 are fixed.
        List<CrmMessage> sent = messages(sms);
        assertEquals(2, sent.size());
        assertEquals("fail", sent.get(0).getStatus());
        assertEquals("success", sent.get(1).getStatus());
        assertEquals("13900000006", sent.get(1).getReceiver());
    }

    private CrmMessageTemplate template(String code, String channel, String content) {
        CrmMessageTemplate t = new CrmMessageTemplate();
        t.setTemplateCode(code);
        t.setTemplateName("模板" + code);
        t.setChannel(channel);
        t.setContent(content);
        service.addTemplate(t);
        return t;
    }

    private List<CrmMessage> messages(CrmMessageTemplate t) {
        return messageMapper.selectList(new LambdaQueryWrapper<CrmMessage>()
                .eq(CrmMessage::getTemplateId, t.getId()).orderByAsc(CrmMessage::getStatus));
    }

    /**
     * Updates setting row "1" directly rather than through the service, then deletes the cache
     * key; without that eviction the service could keep reading the previous keys.
     */
    private void smsKeys(String id, String secret) {
        settingMapper.update(null, new LambdaUpdateWrapper<SysSetting>().eq(SysSetting::getId, "1")
                .set(SysSetting::getSmsAccessKeyId, id).set(SysSetting::getSmsAccessKeySecret, secret));
        redisService.delete("sys:setting");
    }
}
