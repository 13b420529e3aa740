/*
 * Drives the settings endpoints through MockMvc against the settings row with id "1". The tests
 * check three things: the public view fills a blank theme colour and feedback flag with defaults,
 * the admin view masks the three secret keys, and sending the mask back keeps the stored secrets.
 * Each test reads the row first and puts the touched columns back afterwards through setRow.
 * setRow also deletes the "sys:setting" Redis key after every direct database write, so state set
 * by one test never leaks into the next.
 */
package com.crm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.crm.IntegrationTest;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;
import com.crm.utils.RedisService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class SysSettingControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper om;
    @Autowired
    SysSettingMapper settingMapper;
    @Autowired
    RedisService redisService;

    @Test
    void publicViewFillsDefaults() throws Exception {
        SysSetting old = settingMapper.selectById("1");
        // Both columns are nulled straight in the database; the request below must see the nulls,
        // which is why setRow also drops the cached key.
        setRow(new LambdaUpdateWrapper<SysSetting>().set(SysSetting::getThemeColor, null).set(SysSetting::getFeedbackEnabled, null));
        JsonNode pub = ok(get("/system/setting/public"), null);
        // The row is restored before the assertions, so a failing assertion cannot leave it
        // blanked for later tests.
        setRow(new LambdaUpdateWrapper<SysSetting>().set(SysSetting::getThemeColor, old.getThemeColor())
                .set(SysSetting::getFeedbackEnabled, old.getFeedbackEnabled()));
        assertEquals(old.getSystemName(), pub.get("systemName").asText());
        // With themeColor null the endpoint must answer "#5B8FD9", and with feedbackEnabled null
        // it must answer 1.
        assertEquals("#5B8FD9", pub.get("themeColor").asText());
        assertEquals(1, pub.get("feedbackEnabled").asInt());
    }

    @Test
    void keysMaskedAndKeptAndCacheRefreshed() throws Exception {
        SysSetting old = settingMapper.selectById("1");
        // Reading the public view once before the save means the read after it shows whether the
        // save refreshed what this endpoint returns.
        ok(get("/system/setting/public"), null);
        try {
            ok(put("/system/setting"), Map.of("systemName", "H9测试系统", "aiApiKey", "sk-h9", "crawlAppKey", "ck-h9", "crawlAppSecret", "cs-h9"));
            assertEquals("H9测试系统", ok(get("/system/setting/public"), null).get("systemName").asText());
            JsonNode s = ok(get("/system/setting"), null);
            // Each of the three distinct stored secrets comes back as the same six-asterisk
            // string.
            assertEquals("****** ****** ******", s.get("aiApiKey").asText() + " " + s.get("crawlAppKey").asText() + " " + s.get("crawlAppSecret").asText());

            // Only systemName really changes here; the three masked values must be taken as "keep
            // what is stored".
            ok(put("/system/setting"), Map.of("systemName", old.getSystemName(), "aiApiKey", "******", "crawlAppKey", "******", "crawlAppSecret", "******"));
            SysSetting row = settingMapper.selectById("1");
            // Read through the mapper, bypassing the masking, to prove the stored secrets
            // survived.
            assertEquals("sk-h9 ck-h9 cs-h9", row.getAiApiKey() + " " + row.getCrawlAppKey() + " " + row.getCrawlAppSecret());
            assertEquals(old.getSystemName(), ok(get("/system/setting/public"), null).get("systemName").asText());
        } finally {
            setRow(new LambdaUpdateWrapper<SysSetting>().set(SysSetting::getSystemName, old.getSystemName()).set(SysSetting::getAiApiKey, old.getAiApiKey())
                    .set(SysSetting::getCrawlAppKey, old.getCrawlAppKey()).set(SysSetting::getCrawlAppSecret, old.getCrawlAppSecret()));
        }
    }

    private void setRow(LambdaUpdateWrapper<SysSetting> w) {
        // update(null, wrapper) writes only the columns named in set(...), limited to id "1".
        settingMapper.update(null, w.eq(SysSetting::getId, "1"));
        redisService.delete("sys:setting");
    }

    /**
     * Sends the request with the optional object serialised as a JSON body, asserts the envelope's
     * code is 200 (printing the body on failure) and returns only its data node.
     */
    private JsonNode ok(MockHttpServletRequestBuilder req, Object json) throws Exception {
        if (json != null) req.contentType(MediaType.APPLICATION_JSON).content(om.writeValueAsString(json));
        // The HTTP status itself is not checked; success is judged from the body's code field.
        JsonNode body = om.readTree(mvc.perform(req).andReturn().getResponse().getContentAsString());
        assertEquals(200, body.get("code").asInt(), body.toString());
        return body.get("data");
    }
}
