/*
 * Sends a chat conversation to an OpenAI-style chat completions endpoint configured in the system
 * settings and returns the first reply. chat validates the request, reads settings through
 * loadSetting and fills defaults for unset fields. It then builds the JSON body from messageOf
 * maps, posts it with Hutool and extracts the reply text and model name. Every rejection, network
 * failure or parse failure reaches the caller as a BusinessException.
 */
package com.crm.service.impl;

import cn.hutool.http.HttpRequest;

import com.crm.common.BusinessException;
import com.crm.dto.AiChatRequest;
import com.crm.dto.AiChatResponse;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;
import com.crm.service.AiService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class AiServiceImpl implements AiService {

    private static final String DEFAULT_BASE_URL = "https://api.deepseek.com";
    private static final String DEFAULT_MODEL = "deepseek-chat";
    private static final double DEFAULT_TEMPERATURE = 0.7;
    private static final int DEFAULT_MAX_TOKENS = 2048;
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private final SysSettingMapper sysSettingMapper;
    private final ObjectMapper objectMapper;

    public AiServiceImpl(SysSettingMapper sysSettingMapper, ObjectMapper objectMapper) {
        this.sysSettingMapper = sysSettingMapper;
        this.objectMapper = objectMapper;
    }

    @Override
    public AiChatResponse chat(AiChatRequest request) {
        if (request == null || CollectionUtils.isEmpty(request.getMessages())) {
            throw new BusinessException("消息不能为空");
        }
        SysSetting setting = loadSetting();
        // The enabled flag must be exactly 1; null or any other value rejects the call.
        if (setting.getAiEnabled() == null || setting.getAiEnabled() != 1) {
            throw new BusinessException("AI 助手未启用，请在系统设置中开启 AI 助手");
        }
        // a masked key ("****") is what the settings page returns, not a usable key
        if (!StringUtils.hasText(setting.getAiApiKey())
                || setting.getAiApiKey().contains("****")) {
            throw new BusinessException("AI 助手未配置 API Key，请在系统设置中配置");
        }

        // Each field falls back on its own: a blank URL or model, or a null number, takes the
        // default, so a null temperature becomes 0.7.
        String baseUrl = StringUtils.hasText(setting.getAiBaseUrl()) ? setting.getAiBaseUrl() : DEFAULT_BASE_URL;
        String model = StringUtils.hasText(setting.getAiModel()) ? setting.getAiModel() : DEFAULT_MODEL;
        double temperature = setting.getAiTemperature() != null
                ? setting.getAiTemperature().doubleValue() : DEFAULT_TEMPERATURE;
        int maxTokens = setting.getAiMaxTokens() != null ? setting.getAiMaxTokens() : DEFAULT_MAX_TOKENS;
        int timeoutSeconds = setting.getAiTimeoutSeconds() != null
                ? setting.getAiTimeoutSeconds() : DEFAULT_TIMEOUT_SECONDS;

        Map<String, Object> body = new HashMap<>();
        body.put("model", model);
        body.put("temperature", temperature);
        body.put("max_tokens", maxTokens);
        List<Map<String, String>> messages = new ArrayList<>();
        // The system prompt, when set, is placed first so it precedes every caller message.
        if (StringUtils.hasText(setting.getAiSystemPrompt())) {
            messages.add(messageOf("system", setting.getAiSystemPrompt()));
        }
        for (AiChatRequest.ChatMessage msg : request.getMessages()) {
            // Messages with null or blank content are dropped, and a missing role becomes "user";
            // if all are blank, the list holds only the system prompt or nothing.
            if (msg.getContent() != null && !msg.getContent().isBlank()) {
                String role = (msg.getRole() == null || msg.getRole().isBlank()) ? "user" : msg.getRole();
                messages.add(messageOf(role, msg.getContent()));
            }
        }
        body.put("messages", messages);

        String url = baseUrl.replaceAll("/+$", "") + "/chat/completions";
        String respBody;
        try {
            // Hutool takes the timeout in milliseconds, so the default of 60 seconds becomes
            // 60000.
            respBody = HttpRequest.post(url)
                    .header("Authorization", "Bearer " + setting.getAiApiKey())
                    .timeout(timeoutSeconds * 1000)
                    .body(objectMapper.writeValueAsString(body))
                    .execute()
                    .body();
        } catch (BusinessException e) {
            // Rethrown unchanged so it is not wrapped a second time; any other exception, such as
            // an I/O or serialization error, is wrapped with its message.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("AI 服务调用失败: " + e.getMessage());
        }

        try {
            JsonNode root = objectMapper.readTree(respBody);
            // The HTTP status is not inspected, so a failed call is recognized only by a non-null
            // error field in the body.
            if (root.hasNonNull("error")) {
                throw new BusinessException("AI 服务错误: " + root.get("error").toString());
            }
            // The JSON pointer selects the first choice's message content; a missing node or blank
            // text both count as empty.
            JsonNode content = root.at("/choices/0/message/content");
            if (content.isMissingNode() || content.asText().isBlank()) {
                throw new BusinessException("AI 服务返回内容为空");
            }
            AiChatResponse response = new AiChatResponse();
            response.setContent(content.asText());
            // The model name reported by the service is preferred, falling back to the configured
            // one.
            response.setModel(root.hasNonNull("model") ? root.get("model").asText() : model);
            return response;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("AI 响应解析失败: " + e.getMessage());
        }
    }

    private SysSetting loadSetting() {
        // A null wrapper reads every row without a filter, and only the first row is used.
        List<SysSetting> list = sysSettingMapper.selectList(null);
        if (list.isEmpty()) {
            throw new BusinessException("系统设置未初始化，请先在系统设置中保存一次");
        }
        return list.get(0);
    }

    /**
     * Builds one role/content entry in the message format that the request body expects.
     */
    private Map<String, String> messageOf(String role, String content) {
        Map<String, String> m = new HashMap<>();
        m.put("role", role);
        m.put("content", content);
        return m;
    }
}
