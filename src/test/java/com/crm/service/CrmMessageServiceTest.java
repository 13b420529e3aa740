/*
 * Integration test for the message log service. It records three messages that share one content
 * marker, reads them back through filtered paging, then deletes one and clears a channel. The
 * shared content string is the search key that keeps this test's rows apart from other data in the
 * database. The helper message fills and records each row, so the test can read back the id
 * assigned on record.
 */
package com.crm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.crm.IntegrationTest;
import com.crm.entity.CrmMessage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CrmMessageServiceTest extends IntegrationTest {

    @Autowired
    CrmMessageService messageService;

    @Test
    void recordPageAndClear() {
        CrmMessage ok = message("sms", "13800005001", null);
        CrmMessage fail = message("sms", "13800005002", "fail");
        CrmMessage mail = message("email", "u5msg@example.com", null);
        // Recording null is expected to be ignored without an error, because the marker search
        // below still finds exactly three rows.
        messageService.record(null);

        List<CrmMessage> all = messageService.getMessagePage(1, 10, null, null, "消息测试5").getRecords();
        assertEquals(3, all.size());
        // ok was recorded with a null status, so the assertions expect the service to default it
        // to success and stamp a send time.
        CrmMessage got = all.stream().filter(m -> m.getId().equals(ok.getId())).findFirst().orElseThrow();
        assertEquals("success", got.getStatus());
        assertNotNull(got.getSendTime());
        assertEquals("短信", got.getChannelLabel());
        assertEquals("成功", got.getStatusLabel());
        List<CrmMessage> failed = messageService.getMessagePage(1, 10, "sms", "fail", "消息测试5").getRecords();
        assertEquals(List.of(fail.getId()), failed.stream().map(CrmMessage::getId).toList());
        assertEquals("失败", failed.get(0).getStatusLabel());
        assertEquals("邮件", messageService.getMessagePage(1, 10, "email", null, "u5msg").getRecords().get(0).getChannelLabel());

        messageService.deleteMessage(mail.getId());
        message("u5chan", "r1", null);
        message("u5chan", "r2", "fail");
        // Two rows were written to the throwaway channel, so clearByChannel is expected to report
        // 2. Since mail was deleted and both u5chan rows carried the marker, the marker search
        // then finds only ok and fail.
        assertEquals(2, messageService.clearByChannel("u5chan"));
        assertEquals(2, messageService.getMessagePage(1, 10, null, null, "消息测试5").getRecords().size());
    }

    private CrmMessage message(String channel, String receiver, String status) {
        CrmMessage m = new CrmMessage();
        m.setChannel(channel);
        m.setReceiver(receiver);
        m.setContent("消息测试5");
        m.setStatus(status);
        messageService.record(m);
        return m;
    }
}
