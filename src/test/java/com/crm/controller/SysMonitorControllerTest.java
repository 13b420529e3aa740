/*
 * Checks that /system/monitor/info fills every section. Values that MockMvc reads in the same JVM,
 * such as os.name, java.version and the processor count, are compared exactly with this process's
 * own values. The remaining fields are checked only for presence or type.
 */
package com.crm.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.crm.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class SysMonitorControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;

    @Test
    void infoHasEverySection() throws Exception {
        // disk[0] requires at least one disk entry.
        mvc.perform(get("/system/monitor/info")).andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.host.hostname").exists())
                .andExpect(jsonPath("$.data.os.name").value(System.getProperty("os.name")))
                .andExpect(jsonPath("$.data.cpu.logicalCores").value(Runtime.getRuntime().availableProcessors()))
                .andExpect(jsonPath("$.data.memory.total").isNumber())
                .andExpect(jsonPath("$.data.jvm.version").value(System.getProperty("java.version")))
                .andExpect(jsonPath("$.data.disk[0].path").exists())
                .andExpect(jsonPath("$.data.serverTime").isNumber())
                .andExpect(jsonPath("$.data.container").isBoolean());
    }
}
