/*
 * Simulates SMS delivery by logging the message instead of sending it, using SMS keys read from
 * the first row of the settings table. Each sendNotify call fills in the channel, receiver and
 * content of a CrmMessage record and marks it success or fail. It then hands the record to
 * CrmMessageService in a finally block, so every attempt is recorded whether it succeeds or
 * throws.
 */
package com.crm.service;

import com.crm.common.BusinessException;
import com.crm.entity.CrmMessage;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 短信服务（模拟发送，仅记录日志），每次发送都写入消息记录。
 */
@Service
public class SmsService {

    private static final Logger log = LoggerFactory.getLogger(SmsService.class);

    private final SysSettingMapper sysSettingMapper;
    private final CrmMessageService messageService;

    public SmsService(SysSettingMapper sysSettingMapper, CrmMessageService messageService) {
        this.sysSettingMapper = sysSettingMapper;
        this.messageService = messageService;
    }

    /** 系统设置中是否已配置短信密钥 */
    public boolean isSmsConfigured() {
        return isConfigured(getSetting());
    }

    /** 发送短信通知，返回所用通道 */
    public String sendNotify(String phone, String content) {
        // Uses a fresh record, so the attempt is still logged even when the caller supplies none.
        return sendNotify(phone, content, new CrmMessage());
    }

    /** 发送短信通知并将结果写入消息记录，发送失败时抛出异常 */
    public String sendNotify(String phone, String content, CrmMessage record) {
        record.setChannel("sms");
        record.setReceiver(phone);
        record.setContent(content);
        try {
            if (!StringUtils.hasText(phone)) {
                throw new BusinessException("手机号不能为空");
            }
            SysSetting setting = getSetting();
            if (!isConfigured(setting)) {
                throw new BusinessException("短信服务未配置，请在系统设置中配置短信密钥");
            }
            // An empty channel setting falls back to aliyun, and that is also the value returned.
            String channel = StringUtils.hasText(setting.getSmsChannel()) ? setting.getSmsChannel() : "aliyun";
            log.info("[短信-模拟] 通道={} 手机={} 内容={}", channel, phone, content);
            record.setStatus("success");
            return channel;
        } catch (BusinessException e) {
            record.setStatus("fail");
            record.setFailReason(e.getMessage());
            throw e;
        } finally {
            messageService.record(record);
        }
    }

    /**
     * Both the access key id and the secret must be non-blank; a missing settings row counts as
     * unconfigured.
     */
    private boolean isConfigured(SysSetting setting) {
        return setting != null && StringUtils.hasText(setting.getSmsAccessKeyId())
                && StringUtils.hasText(setting.getSmsAccessKeySecret());
    }

    private SysSetting getSetting() {
        List<SysSetting> list = sysSettingMapper.selectList(null);
        return list.isEmpty() ? null : list.get(0);
    }
}
