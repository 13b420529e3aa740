/*
 * Calls the AI chat and AI follow-up services directly, editing settings row "1" through the
 * mapper to move each call past its checks one at a time. The chat test goes from disabled, to
 * enabled without a key, to fully configured against STUB_URL. There the answer must contain the
 * user's text and name the configured model. The follow-up test makes one customer with only a
 * phone and one with only an email. It generates a script for both, then sends by SMS and by email
 * and checks who fails and why.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.crm.IntegrationTest;
import com.crm.common.BusinessException;
import com.crm.dto.AiChatRequest;
import com.crm.dto.AiChatResponse;
import com.crm.entity.CrmCustomer;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** AI 助手与 AI 跟进：经 stubs/ 中的 AI 接口替身 */
class AiServiceTest extends IntegrationTest {

    @Autowired
    AiService aiService;
    @Autowired
    AiFollowUpService aiFollowUpService;
    @Autowired
    CrmCustomerService customerService;
    @Autowired
    SysSettingMapper settingMapper;

    /**
     * Runs after every test so neither test starts with the other's AI or SMS keys.
     */
    @AfterEach
    void resetSetting() {
        // set(...) on the update wrapper writes the given nulls explicitly, which clears the key
        // columns.
        settingMapper.update(null, new LambdaUpdateWrapper<SysSetting>().eq(SysSetting::getId, "1")
                .set(SysSetting::getAiEnabled, 0).set(SysSetting::getAiApiKey, null)
                .set(SysSetting::getAiBaseUrl, null).set(SysSetting::getAiModel, null)
                .set(SysSetting::getSmsAccessKeyId, null).set(SysSetting::getSmsAccessKeySecret, null));
    }

    @Test
    void chatIsRefusedUntilEnabledWithKeyThenAnswered() {
        AiChatRequest request = request("你好", "请介绍一下 CRM");
        // The enabled flag is checked before the key: while aiEnabled is 0 the refusal names the
        // switch.
        assertEquals("AI 助手未启用，请在系统设置中开启 AI 助手",
                assertThrows(BusinessException.class, () -> aiService.chat(request)).getMessage());
        setting(s -> s.setAiEnabled(1));
        assertEquals("AI 助手未配置 API Key，请在系统设置中配置",
                assertThrows(BusinessException.class, () -> aiService.chat(request)).getMessage());

        enableAi();
        AiChatResponse response = aiService.chat(request);
        // The reply must contain the second message's text, and the model field must echo the
        // configured model name.
        assertTrue(response.getContent().contains("请介绍一下 CRM"), response.getContent());
        assertEquals("crm-test-model", response.getModel());
    }

    @Test
    void followUpScriptIsGeneratedAndSentPerCustomer() {
        CrmCustomer withPhone = customer("AI跟进客户甲", "13800000001", null);
        CrmCustomer withEmail = customer("AI跟进客户乙", null, "b@example.com");
        List<String> ids = List.of(withPhone.getId(), withEmail.getId());
        // This refusal comes while AI is still disabled, so the empty customer list is checked
        // before any AI setting.
        assertEquals("请先选择客户", assertThrows(BusinessException.class,
                () -> aiFollowUpService.generateScript(List.of(), "sms")).getMessage());

        enableAi();
        Map<String, Object> script = aiFollowUpService.generateScript(ids, "sms");
        // The script mentions the second customer by name, and the result lists both selected
        // customers.
        assertTrue(script.get("script").toString().contains("AI跟进客户乙"));
        assertEquals(2, ((List<?>) script.get("customers")).size());

        List<Map<String, Object>> items = List.of(
                Map.of("customerId", withPhone.getId(), "script", "您好"),
                Map.of("customerId", withEmail.getId(), "script", "您好"));
        // With no SMS keys neither item succeeds; reasons come back in item order, the first for
        // missing SMS keys and the second for the missing phone.
        Map<String, Object> sms = aiFollowUpService.batchSend("sms", items);
        assertEquals(0, sms.get("success"));
        assertEquals(List.of("短信服务未配置，请先在「系统设置-短信通知」中填写 AccessKey", "客户未登记手机号"),
                ((List<Map<String, Object>>) sms.get("failed")).stream().map(f -> f.get("reason")).toList());
        setting(s -> {
            s.setSmsAccessKeyId("id");
            s.setSmsAccessKeySecret("secret");
        });
        // Once both SMS keys are set, only the customer with a phone succeeds.
        assertEquals(1, aiFollowUpService.batchSend("sms", items).get("success"));
        Map<String, Object> email = aiFollowUpService.batchSend("email", items);
        // Email needs no setting here; of the two, only the phone-only customer fails, for lack of
        // an email.
        assertEquals(1, email.get("success"));
        assertEquals("客户未登记邮箱", ((List<Map<String, Object>>) email.get("failed")).get(0).get("reason"));
    }

    private void enableAi() {
        setting(s -> {
            s.setAiEnabled(1);
            s.setAiApiKey("sk-test");
            s.setAiBaseUrl(STUB_URL);
            s.setAiModel("crm-test-model");
        });
    }

    /**
     * Loads the whole row, lets the caller change it and writes it back with updateById.
     */
    private void setting(java.util.function.Consumer<SysSetting> change) {
        SysSetting s = settingMapper.selectById("1");
        change.accept(s);
        settingMapper.updateById(s);
    }

    private CrmCustomer customer(String name, String phone, String email) {
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(name);
        c.setPhone(phone);
        c.setEmail(email);
        customerService.addCustomer(c);
        return c;
    }

    /**
     * Builds one chat message per string, in the given order, setting only its content.
     */
    private AiChatRequest request(String... contents) {
        AiChatRequest request = new AiChatRequest();
        request.setMessages(java.util.Arrays.stream(contents).map(c -> {
            AiChatRequest.ChatMessage m = new AiChatRequest.ChatMessage();
            m.setContent(c);
            return m;
        }).toList());
        return request;
    }
}
