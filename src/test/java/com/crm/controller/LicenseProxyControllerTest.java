/*
 * Walks the license endpoints with no valid key. The machine code reported by both status
 * endpoints must equal the one MachineCodeUtil computes in the test process. The stub license
 * service rejects the trial request. A hand-written license.json is then used to show a saved key
 * is re-verified on check, after which clear returns the system to the unlicensed state.
 */
package com.crm.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.crm.IntegrationTest;
import com.crm.license.utils.MachineCodeUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

class LicenseProxyControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;

    @Test
    void licenceStaysUnlicensedWithoutAValidKey() throws Exception {
        String machineCode = MachineCodeUtil.getMachineCode();
        mvc.perform(get("/license/status"))
                .andExpect(jsonPath("$.data.licensed").value(false))
                .andExpect(jsonPath("$.data.machineCode").value(machineCode));
        mvc.perform(get("/api/license/machine-code")).andExpect(jsonPath("$.data").value(machineCode));

        // 授权服务（替身）拒绝试用，拒绝原因原样返回
        postJson("/license/trial", "{\"companyName\":\"测试公司\",\"durationDays\":7}")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message", Matchers.startsWith("授权接口调用失败：试用申请被拒绝")));

        // A key that lacks the expected structure fails the format check before any signature
        // check.
        postJson("/license/activate", "{\"licenseKey\":\"NOT-A-KEY\"}")
                .andExpect(jsonPath("$.message").value("license 格式不正确"));
        // Has the expected structure and this machine's code, so it gets past the format check and
        // fails only at signature verification.
        String forged = "CRM-L1." + machineCode + ".20991231.5rWL6K-V5YWs5Y-4.0123456789ABCDEF";
        postJson("/api/license/update", "{\"licenseKey\":\"" + forged + "\"}")
                .andExpect(jsonPath("$.message").value("license 签名校验失败，请确认 license 有效"));

        // 已保存的授权码（此处为伪造的）会被重新校验，并阻止再次申请试用；清空后恢复未授权状态
        Path file = Path.of("target/test-data/license.json");
        // target/test-data is emptied by the base class at startup, so this file never survives
        // into a later run.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"licenseKey\":\"" + forged + "\",\"trial\":true}");
        mvc.perform(get("/api/license/check"))
                .andExpect(jsonPath("$.data.licensed").value(false))
                .andExpect(jsonPath("$.data.message").value("license 签名校验失败，请确认 license 有效"));
        postJson("/license/trial", "{}").andExpect(jsonPath("$.message").value("您已申请过试用/授权，无法重复申请"));
        // Clearing succeeds, and status then reports the plain unlicensed message.
        postJson("/license/clear", "{}").andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/license/status"))
                .andExpect(jsonPath("$.data.message").value("未授权，请申请试用或激活正式授权"));
    }

    /**
     * Posts a raw JSON string so malformed and partial bodies can be sent as written.
     */
    private ResultActions postJson(String url, String body) throws Exception {
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
