/*
 * Walks the upgrade endpoints through one ordered scenario where each step relies on the state
 * left by the earlier ones. It points the upgrade URL at STUB_URL's manifest, sets the current
 * version to 1.9.10, applies the server's 2.0.0 package, uploads a 2.10.0 jar and finally rolls
 * back. After each install it compares target/test-data/crm.jar with the content that should now
 * be there.
 */
package com.crm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.crm.IntegrationTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

class UpgradeControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;

    @Test
    void upgradeFromServerAndUploadThenRollBack() throws Exception {
        Path appFile = Path.of("target/test-data/crm.jar");
        String stubPackage = Files.readString(Path.of("stubs/upgrade/crm-2.0.0.jar"));
        // These two setup posts carry no expectations; the config read right after confirms both
        // were stored.
        mvc.perform(post("/system/upgrade/url").contentType(MediaType.APPLICATION_JSON)
                .content("{\"upgradeUrl\":\"" + STUB_URL + "/upgrade/manifest.json\"}"));
        mvc.perform(post("/system/upgrade/version").contentType(MediaType.APPLICATION_JSON)
                .content("{\"version\":\"1.9.10\"}"));
        mvc.perform(get("/system/upgrade/config"))
                .andExpect(jsonPath("$.data.currentVersion").value("1.9.10"))
                .andExpect(jsonPath("$.data.upgradeUrl").value(STUB_URL + "/upgrade/manifest.json"));
        // Before any install there is nothing to roll back, so rollback answers with success false
        // and a message rather than an error.
        mvc.perform(post("/system/upgrade/rollback"))
                .andExpect(jsonPath("$.data.success").value(false))
                .andExpect(jsonPath("$.data.message").value("没有可回滚的备份"));

        // With current version 1.9.10 and a manifest offering 2.0.0, the check must report an
        // update.
        mvc.perform(get("/system/upgrade/check"))
                .andExpect(jsonPath("$.data.hasUpdate").value(true))
                .andExpect(jsonPath("$.data.latestVersion").value("2.0.0"));
        mvc.perform(post("/system/upgrade/apply")).andExpect(jsonPath("$.data.version").value("2.0.0"));
        // Apply writes the downloaded package over crm.jar, so its content must equal the package
        // file read at the start.
        assertEquals(stubPackage, Files.readString(appFile));
        // Current is now 2.0.0, the same as the manifest, so a second apply is refused as already
        // up to date.
        mvc.perform(post("/system/upgrade/apply"))
                .andExpect(jsonPath("$.data.success").value(false))
                .andExpect(jsonPath("$.data.message").value("当前已是最新版本"));

        // The version is taken from the upload's file name, so a name without one is refused
        // before the content is used.
        mvc.perform(multipart("/system/upgrade/upload").file(new MockMultipartFile("file", "crm.jar", null, new byte[1])))
                .andExpect(jsonPath("$.message").value("无法从文件名识别版本号，文件名应形如 crm-1.2.0.jar"));
        mvc.perform(multipart("/system/upgrade/upload")
                        .file(new MockMultipartFile("file", "crm-2.10.0.jar", null, "v2.10".getBytes())))
                .andExpect(jsonPath("$.data.version").value("2.10.0"));
        assertEquals("v2.10", Files.readString(appFile));

        // Rollback restores the 2.0.0 package that was in place before the upload, not the
        // original 1.9.10.
        mvc.perform(post("/system/upgrade/rollback")).andExpect(jsonPath("$.data.version").value("2.0.0"));
        assertEquals(stubPackage, Files.readString(appFile));
        mvc.perform(get("/system/upgrade/config")).andExpect(jsonPath("$.data.currentVersion").value("2.0.0"));
        // The log is checked only by its line count after the apply, upload and rollback above.
        mvc.perform(get("/system/upgrade/log")).andExpect(jsonPath("$.data.lines.length()").value(3));
    }
}
