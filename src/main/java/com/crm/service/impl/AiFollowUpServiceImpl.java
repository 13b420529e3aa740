/*
 * Drafts one shared follow-up message for a small batch of CRM customers through an AI chat
 * service, then sends per-customer messages by SMS or email and reports the deliveries that
 * failed. generateScript loads the customers, builds one prompt that describes all of them, and
 * returns the AI reply together with each customer's id, name, phone and email. A caller can then
 * pass items holding a customerId and a script to batchSend. batchSend reloads each customer,
 * checks the contact field for the channel, sends, and collects failures instead of stopping.
 */
package com.crm.service.impl;

import com.crm.common.BusinessException;
import com.crm.dto.AiChatRequest;
import com.crm.dto.AiChatResponse;
import com.crm.entity.CrmCustomer;
import com.crm.mapper.CrmCustomerMapper;
import com.crm.service.AiFollowUpService;
import com.crm.service.AiService;
import com.crm.service.MailService;
import com.crm.service.SmsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class AiFollowUpServiceImpl implements AiFollowUpService {

    /**
     * Upper bound on ids per generateScript call; a list of 11 ids is rejected before any database
     * lookup.
     */
    private static final int MAX_CUSTOMERS = 10;

    private final CrmCustomerMapper customerMapper;
    private final AiService aiService;
    private final SmsService smsService;
    private final MailService mailService;

    public AiFollowUpServiceImpl(CrmCustomerMapper customerMapper, AiService aiService,
                                 SmsService smsService, MailService mailService) {
        this.customerMapper = customerMapper;
        this.aiService = aiService;
        this.smsService = smsService;
        this.mailService = mailService;
    }

    @Override
    public Map<String, Object> generateScript(List<String> customerIds, String channel) {
        if (customerIds == null || customerIds.isEmpty()) {
            throw new BusinessException("请先选择客户");
        }
        if (customerIds.size() > MAX_CUSTOMERS) {
            throw new BusinessException("单次最多为 " + MAX_CUSTOMERS + " 位客户生成话术");
        }
        // Any channel other than exactly "sms", including null, picks the email format; unlike
        // batchSend, no channel is rejected here.
        boolean isSms = "sms".equals(channel);
        // Ids that match no customer are dropped without error, so the prompt and the returned
        // list can cover fewer customers than were requested; only an empty result fails.
        List<CrmCustomer> customers = customerMapper.selectBatchIds(customerIds);
        if (CollectionUtils.isEmpty(customers)) {
            throw new BusinessException("未找到所选客户");
        }

        String formatDesc = isSms
                ? "短信话术（简体中文，120 字以内，语气自然亲切，结尾给出明确的下一步行动）"
                : "邮件正文（简体中文，200-400 字，包含称呼、共同的价值点、行动号召与落款）";
        StringBuilder prompt = new StringBuilder();
        prompt.append("请仅输出话术正文，不要添加标题、编号或任何额外说明。\n");
        prompt.append("以下是本次需要统一跟进的客户：\n");
        // Blank fields print as "-" through nvl, so every customer line keeps the same shape in
        // the prompt.
        for (CrmCustomer c : customers) {
            prompt.append("- ").append(nvl(c.getCustomerName()))
                    .append("（行业：").append(nvl(c.getIndustry()))
                    .append("，客户等级：").append(nvl(c.getCustomerLevel()))
                    .append("，客户来源：").append(nvl(c.getCustomerSource()))
                    .append("，简介/备注：").append(nvl(c.getDescription()))
                    .append("）\n");
        }
        prompt.append("请生成一条可同时适用于以上所有客户的").append(formatDesc).append("。");

        // One chat call serves the whole batch; its reply content is returned unchanged as the
        // shared script.
        AiChatResponse resp = aiService.chat(chatRequest(prompt.toString()));

        // Targets follow the order of the mapper result, which need not match the order of
        // customerIds.
        List<Map<String, Object>> targets = new ArrayList<>();
        for (CrmCustomer c : customers) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("customerId", c.getId());
            m.put("customerName", c.getCustomerName());
            m.put("phone", c.getPhone());
            m.put("email", c.getEmail());
            targets.add(m);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("script", resp.getContent());
        result.put("customers", targets);
        return result;
    }

    @Override
    public Map<String, Object> batchSend(String channel, List<Map<String, Object>> items) {
        if (items == null || items.isEmpty()) {
            throw new BusinessException("没有可发送的内容");
        }
        // The channel must match exactly, so "SMS" or null is rejected with an error.
        boolean isSms = "sms".equals(channel);
        if (!isSms && !"email".equals(channel)) {
            throw new BusinessException("不支持的发送渠道");
        }
        int success = 0;
        List<Map<String, Object>> failed = new ArrayList<>();
        // Each item is handled on its own: a missing customer, blank script, missing contact,
        // unconfigured SMS or thrown exception becomes a failure entry and the loop goes on. For
        // example, three SMS items where only the second customer lacks a phone give success 2 and
        // one failed entry.
        for (Map<String, Object> item : items) {
            CrmCustomer customer = null;
            String reason = null;
            try {
                // A missing customerId is passed to selectById as a null id.
                String customerId = item.get("customerId") == null ? null : item.get("customerId").toString();
                customer = customerMapper.selectById(customerId);
                if (customer == null) {
                    reason = "客户不存在";
                } else {
                    String script = objToStr(item.get("script"));
                    if (!StringUtils.hasText(script)) {
                        reason = "话术内容为空";
                    } else if (isSms) {
                        String target = customer.getPhone();
                        if (!StringUtils.hasText(target)) {
                            reason = "客户未登记手机号";
                        } else if (!smsService.isSmsConfigured()) {
                            reason = "短信服务未配置，请先在「系统设置-短信通知」中填写 AccessKey";
                        } else {
                            smsService.sendNotify(target, script);
                            success++;
                        }
                    } else {
                        String target = customer.getEmail();
                        if (!StringUtils.hasText(target)) {
                            reason = "客户未登记邮箱";
                        } else {
                            // Email has a fixed subject and no configuration check, so a mail
                            // error reaches the catch below.
                            mailService.sendText(target, "客户跟进", script);
                            success++;
                        }
                    }
                }
            } catch (Exception e) {
                // Falls back to toString when the exception has no message.
                reason = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (reason != null) {
                Map<String, Object> f = new HashMap<>();
                // If the exception came after the lookup, the entry still has the customer's id
                // and name; an unknown customer gets a null id and an empty name.
                f.put("customerId", customer == null ? null : customer.getId());
                f.put("customerName", customer == null ? "" : customer.getCustomerName());
                f.put("reason", reason);
                failed.add(f);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("failed", failed);
        return result;
    }

    /**
     * Wraps the prompt as a single user-role message.
     */
    private AiChatRequest chatRequest(String userContent) {
        AiChatRequest req = new AiChatRequest();
        AiChatRequest.ChatMessage msg = new AiChatRequest.ChatMessage();
        msg.setRole("user");
        msg.setContent(userContent);
        req.setMessages(List.of(msg));
        return req;
    }

    private String nvl(String v) {
        return StringUtils.hasText(v) ? v : "-";
    }

    /**
     * Null becomes an empty string, so a missing script counts as blank.
     */
    private String objToStr(Object o) {
        return o == null ? "" : o.toString();
    }
}
