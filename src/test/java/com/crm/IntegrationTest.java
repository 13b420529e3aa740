/*
 * Base class for integration tests that boots the full Spring context under the "test" profile
 * with MockMvc. Its static block runs once per JVM, before any subclass context starts. It drops
 * crm_test, flushes Redis database 1, empties target/test-data, then starts stubs/StubServer.java
 * as a separate Java process on port 18089 and logs its output to target/stub-server.log. Any
 * failure there makes every subclass fail to load.
 */
package com.crm;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * 集成测试基类：真实的 MariaDB（每次运行重建 crm_test）、Redis 第 1 号库，以及 stubs/ 中的外部服务替身。
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    /** 测试用替身服务地址 */
    protected static final String STUB_URL = "http://127.0.0.1:18089";

    static {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS crm_test");
            // waitFor only waits for redis-cli to exit; its exit code is not checked.
            new ProcessBuilder("redis-cli", "-n", "1", "flushdb").start().waitFor();
            deleteDir(new File("target/test-data"));
            Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "18089")
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            // Stops the stub process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Blocks until the stub accepts connections so no test hits it too early.
            waitForPort(18089);
        } catch (Exception e) {
            throw new IllegalStateException("测试环境准备失败", e);
        }
    }

    private static void waitForPort(int port) throws InterruptedException {
        // 150 attempts at 200 ms each gives about 30 seconds before giving up.
        for (int i = 0; i < 150; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("替身服务未启动");
    }

    /**
     * Deletes depth-first. listFiles returns null for a missing directory or a plain file, and
     * failed deletes are ignored.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }
}
