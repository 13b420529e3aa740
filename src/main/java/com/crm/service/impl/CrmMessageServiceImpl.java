/*
 * Stores and lists sent-message records. Paging passes its filters straight to the mapper and then
 * sets channel and status labels on each record. record fills a send time and status before
 * inserting. clearByChannel deletes by channel, or with no condition at all when the channel is
 * blank.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmMessage;
import com.crm.mapper.CrmMessageMapper;
import com.crm.service.CrmMessageService;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrmMessageServiceImpl implements CrmMessageService {

    private final CrmMessageMapper messageMapper;

    public CrmMessageServiceImpl(CrmMessageMapper messageMapper) {
        this.messageMapper = messageMapper;
    }

    @Override
    public IPage<CrmMessage> getMessagePage(int pageNum, int pageSize, String channel, String status, String keyword) {
        Page<CrmMessage> page = new Page<>(pageNum, pageSize);
        IPage<CrmMessage> result = messageMapper.selectMessagePage(page, channel, status, keyword);
        for (CrmMessage m : result.getRecords()) {
            m.setChannelLabel(channelLabel(m.getChannel()));
            // Any status other than exactly "success", including null, is labelled as a failure.
            m.setStatusLabel("success".equals(m.getStatus()) ? "成功" : "失败");
        }
        return result;
    }

    @Override
    public void record(CrmMessage message) {
        // A null message is silently ignored.
        if (message == null) return;
        // Defaults fill only missing values, so a status the caller has already set is kept.
        if (message.getSendTime() == null) {
            message.setSendTime(LocalDateTime.now());
        }
        if (message.getStatus() == null) {
            message.setStatus("success");
        }
        messageMapper.insert(message);
    }

    @Override
    public void deleteMessage(String id) {
        messageMapper.deleteById(id);
    }

    @Override
    public int clearByChannel(String channel) {
        LambdaQueryWrapper<CrmMessage> w = new LambdaQueryWrapper<>();
        // When channel is blank the eq condition is skipped, leaving the wrapper with no
        // condition, so the delete is not limited to one channel. The returned count comes from
        // the mapper.
        w.eq(StringUtils.hasText(channel), CrmMessage::getChannel, channel);
        return messageMapper.delete(w);
    }

    private String channelLabel(String channel) {
        // A null channel shows as "-", and an unknown code is shown raw, so "wechat" stays
        // "wechat".
        if (channel == null) return "-";
        return switch (channel) {
            case "sms" -> "短信";
            case "email" -> "邮件";
            case "site" -> "站内信";
            default -> channel;
        };
    }
}
