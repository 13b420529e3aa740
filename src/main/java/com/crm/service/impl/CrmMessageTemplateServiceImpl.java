/*
 * Manages message templates and sends test messages from them. Paging, lookup, create, update,
 * delete and status toggling go through the template mapper, with a display label added to each
 * paged row. `sendTest` fills the `${var}` placeholders in the title and content, picks a sender
 * by channel and builds a message record. Email and site records are saved here. Sms and unknown
 * channels pass the record to `SmsService.sendNotify`. A failed send is raised as a
 * `BusinessException` only after the record has been handed off or saved.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmMessage;
import com.crm.entity.CrmMessageTemplate;
import com.crm.mapper.CrmMessageTemplateMapper;
import com.crm.service.CrmMessageService;
import com.crm.service.CrmMessageTemplateService;
import com.crm.service.MailService;
import com.crm.service.SmsService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmMessageTemplateServiceImpl implements CrmMessageTemplateService {

    /** 模板变量正则 ：${自定义变量} */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /** 内置示例值 —— 测试发送时，未提供参数的变量用此兜底 */
    private static final Map<String, String> DEMO_VALUES = new HashMap<>();
    static {
        DEMO_VALUES.put("name", "张三");
        DEMO_VALUES.put("customerName", "示例科技有限公司");
        DEMO_VALUES.put("userName", "张三");
        DEMO_VALUES.put("code", "888888");
        DEMO_VALUES.put("content", "这是一条测试消息");
        DEMO_VALUES.put("time", "2026-01-01 10:00");
        DEMO_VALUES.put("amount", "10000");
        DEMO_VALUES.put("date", "2026-01-01");
        DEMO_VALUES.put("title", "测试标题");
        DEMO_VALUES.put("phone", "13800138000");
    }

    private final CrmMessageTemplateMapper templateMapper;
    private final CrmMessageService messageService;
    private final SmsService smsService;
    private final MailService mailService;

    public CrmMessageTemplateServiceImpl(CrmMessageTemplateMapper templateMapper,
                                          CrmMessageService messageService,
                                          SmsService smsService,
                                          MailService mailService) {
        this.templateMapper = templateMapper;
        this.messageService = messageService;
        this.smsService = smsService;
        this.mailService = mailService;
    }

    @Override
    public IPage<CrmMessageTemplate> getTemplatePage(int pageNum, int pageSize, String channel, String status, String keyword) {
        Page<CrmMessageTemplate> page = new Page<>(pageNum, pageSize);
        IPage<CrmMessageTemplate> result = templateMapper.selectTemplatePage(page, channel, status, keyword);
        // The channel label is set only on the returned objects for display; it is not written
        // back to the database.
        for (CrmMessageTemplate t : result.getRecords()) {
            t.setChannelLabel(channelLabel(t.getChannel()));
        }
        return result;
    }

    @Override
    public CrmMessageTemplate getTemplateById(String id) {
        CrmMessageTemplate t = templateMapper.selectById(id);
        if (t == null) throw new BusinessException("模板不存在");
        return t;
    }

    @Override
    public void addTemplate(CrmMessageTemplate template) {
        validate(template);
        // The template code must be unique. This is checked by counting existing rows before the
        // insert.
        Long cnt = templateMapper.selectCount(
                new LambdaQueryWrapper<CrmMessageTemplate>().eq(CrmMessageTemplate::getTemplateCode, template.getTemplateCode()));
        if (cnt != null && cnt > 0) throw new BusinessException("模板编码已存在");
        // A blank status defaults to "enabled"; a supplied status is kept as given.
        if (!StringUtils.hasText(template.getStatus())) template.setStatus("enabled");
        templateMapper.insert(template);
    }

    @Override
    public void updateTemplate(CrmMessageTemplate template) {
        if (template.getId() == null) throw new BusinessException("模板ID不能为空");
        CrmMessageTemplate old = templateMapper.selectById(template.getId());
        if (old == null) throw new BusinessException("模板不存在");
        validate(template);
        // Excluding the template's own id lets an update keep its current code while still
        // rejecting a code owned by another row.
        Long cnt = templateMapper.selectCount(
                new LambdaQueryWrapper<CrmMessageTemplate>()
                        .eq(CrmMessageTemplate::getTemplateCode, template.getTemplateCode())
                        .ne(CrmMessageTemplate::getId, template.getId()));
        if (cnt != null && cnt > 0) throw new BusinessException("模板编码已存在");
        templateMapper.updateById(template);
    }

    @Override
    public void deleteTemplate(String id) {
        templateMapper.deleteById(id);
    }

    @Override
    public void toggleStatus(String id) {
        CrmMessageTemplate t = getTemplateById(id);
        // Any status other than exactly "enabled", including null, flips to "enabled".
        t.setStatus("enabled".equals(t.getStatus()) ? "disabled" : "enabled");
        templateMapper.updateById(t);
    }

    @Override
    public String sendTest(String id, String receiver, Map<String, Object> params) {
        CrmMessageTemplate template = getTemplateById(id);
        if (!StringUtils.hasText(receiver)) {
            throw new BusinessException("请填写接收方（手机号 / 邮箱 / 用户ID）");
        }
        String content = render(template.getContent(), params);
        // A template without a title yields a null title, and the email branch then substitutes a
        // fixed default subject.
        String title = StringUtils.hasText(template.getTitle()) ? render(template.getTitle(), params) : null;

        CrmMessage record = new CrmMessage();
        record.setChannel(template.getChannel());
        record.setTemplateId(template.getId());
        record.setTemplateCode(template.getTemplateCode());
        record.setReceiver(receiver);
        record.setTitle(title);
        record.setContent(content);
        record.setBizType(StringUtils.hasText(template.getBizType()) ? template.getBizType() : "test");
        record.setSendTime(LocalDateTime.now());

        // A null channel is handled as sms, both for sending and for the decision on where the
        // record is saved.
        String channel = template.getChannel() == null ? "sms" : template.getChannel();
        try {
            switch (channel) {
                case "email" -> {
                    mailService.sendText(receiver, title == null ? "测试消息" : title, content);
                    record.setStatus("success");
                }
                case "site" -> {
                    // 站内信：仅写入系统消息记录，不调用外部
                    record.setStatus("success");
                }
                // The record itself is passed along so the sms service can complete and store it.
                case "sms" -> smsService.sendNotify(receiver, content, record);
                default -> smsService.sendNotify(receiver, content, record);
            }
        } catch (Exception e) {
            // Any exception from a sender marks the record failed with the exception message,
            // which may be null.
            record.setStatus("fail");
            record.setFailReason(e.getMessage());
        }

        // 短信（含未知渠道按短信发送）记录交由 SmsService.sendNotify 处理，邮件和站内信在此落库
        if ("email".equals(channel) || "site".equals(channel)) {
            messageService.record(record);
        }
        if ("fail".equals(record.getStatus())) {
            // The failure is thrown after the record is saved or handed off, so failed attempts
            // are still kept; on success the rendered content is returned.
            throw new BusinessException("发送失败：" + record.getFailReason());
        }
        return content;
    }

    /** 渲染模板变量 ：${var} → 实际值 */
    private String render(String template, Map<String, Object> params) {
        // Null or blank templates render as an empty string rather than throwing.
        if (!StringUtils.hasText(template)) return "";
        Matcher matcher = VAR_PATTERN.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // Names are trimmed, so `${ name }` looks up "name".
            String key = matcher.group(1).trim();
            String value = null;
            if (params != null && params.get(key) != null) {
                value = params.get(key).toString();
            }
            // A missing or blank param falls back to the demo value, then to the name. Example:
            // params {name: "Li"} turns "Hi ${name}, ${code}, ${x}" into "Hi Li, 888888, x".
            if (!StringUtils.hasText(value)) {
                value = DEMO_VALUES.getOrDefault(key, key);
            }
            // `quoteReplacement` makes `$` and backslashes in values literal instead of group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private void validate(CrmMessageTemplate template) {
        // Checks run in order, so only the first missing field among code, name and content is
        // reported.
        if (!StringUtils.hasText(template.getTemplateCode())) throw new BusinessException("请输入模板编码");
        if (!StringUtils.hasText(template.getTemplateName())) throw new BusinessException("请输入模板名称");
        if (!StringUtils.hasText(template.getContent())) throw new BusinessException("请输入模板内容");
    }

    private String channelLabel(String channel) {
        // Null shows as "-", and unknown channel values are shown unchanged.
        if (channel == null) return "-";
        return switch (channel) {
            case "sms" -> "短信";
            case "email" -> "邮件";
            case "site" -> "站内信";
            default -> channel;
        };
    }
}
