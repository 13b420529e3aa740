/*
 * Its one method checks the recipient address, then writes the recipient, subject and full content
 * to the info log.
 */
package com.crm.service;

import com.crm.common.BusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 邮件服务（模拟发送，仅记录日志）。
 */
@Service
public class MailService {

    private static final Logger log = LoggerFactory.getLogger(MailService.class);

    public void sendText(String to, String subject, String content) {
        // A null, empty or whitespace-only address raises BusinessException; subject and content
        // are not checked.
        if (!StringUtils.hasText(to)) {
            throw new BusinessException("收件邮箱不能为空");
        }
        log.info("[邮件-模拟] 收件={} 主题={} 内容={}", to, subject, content);
    }
}
