/*
 * Gathers a snapshot of host, OS, CPU, memory, JVM and disk figures for GET /system/monitor/info,
 * each section built by its own helper into an insertion-ordered map. Readings come from one
 * static OperatingSystemMXBean cast to its com.sun extension, plus Runtime, system properties and
 * the file-system roots. Percentages are rounded to two decimals. Readings that are not available
 * become "-" or 0.0 instead of failing the request. Container detection reads the cgroup file of
 * process 1.
 */
package com.crm.controller;

import com.crm.common.Result;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务监控Controller
 */
@RestController
@RequestMapping("/system/monitor")
public class SysMonitorController {

    /**
     * The cast runs once, when the class loads. getCpuLoad and the memory-size methods used below
     * need Java 14 or later.
     */
    private static final OperatingSystemMXBean OS_MX =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    @GetMapping("/info")
    public Result<Map<String, Object>> info() {
        // LinkedHashMap keeps the order of insertion, so the JSON lists host, os, cpu, memory, jvm
        // and disk in that order.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("host", hostInfo());
        result.put("os", osInfo());
        result.put("cpu", cpuInfo());
        result.put("memory", memoryInfo());
        result.put("jvm", jvmInfo());
        result.put("disk", diskInfo());
        result.put("serverTime", System.currentTimeMillis());
        // 是否运行在容器内
        result.put("container", isContainer());
        return Result.success(result);
    }

    /** 反射读取物理核心数，读取不到时返回 null */
    private Integer physicalCores() {
        try {
            // Looked up by reflection because the interface used here does not declare this
            // method; if the bean's class lacks it or the call fails, the result is null.
            Method m = OS_MX.getClass().getMethod("getPhysicalProcessorCount");
            Object v = m.invoke(OS_MX);
            // A zero or negative count is also treated as unknown.
            return (v instanceof Integer && (int) v > 0) ? (int) v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 判断当前进程是否运行在容器内（Docker / Kubernetes 等） */
    private boolean isContainer() {
        try {
            // On a system without this file the answer is false. When the file exists, plain
            // substring matching decides the result.
            Path p = Path.of("/proc/1/cgroup");
            if (!Files.exists(p)) return false;
            String content = Files.readString(p);
            return content.contains("docker") || content.contains("kubepods")
                    || content.contains("containerd");
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, Object> hostInfo() {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // If the local host cannot be resolved, both hostname and ip become "-".
            InetAddress addr = InetAddress.getLocalHost();
            map.put("hostname", addr.getHostName());
            map.put("ip", addr.getHostAddress());
        } catch (Exception e) {
            map.put("hostname", "-");
            map.put("ip", "-");
        }
        return map;
    }

    private Map<String, Object> osInfo() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", System.getProperty("os.name"));
        map.put("arch", System.getProperty("os.arch"));
        map.put("version", System.getProperty("os.version"));
        return map;
    }

    private Map<String, Object> cpuInfo() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("logicalCores", Runtime.getRuntime().availableProcessors());
        Integer physical = physicalCores();
        map.put("physicalCores", physical == null ? "-" : physical);
        double cpuLoad = OS_MX.getCpuLoad();
        // getCpuLoad gives a fraction from 0 to 1, or a negative value when unavailable, which is
        // reported as 0.0. Multiplying by 10000, rounding and dividing by 100 gives a percent with
        // two decimals: 0.12345 becomes 1235, then 12.35.
        map.put("usage", cpuLoad < 0 ? 0.0 : Math.round(cpuLoad * 10000) / 100.0);
        double loadAvg = OS_MX.getSystemLoadAverage();
        // A negative load average means it is not available and is shown as "-"; otherwise it is
        // rounded to two decimals.
        map.put("loadAverage", loadAvg < 0 ? "-" : Math.round(loadAvg * 100) / 100.0);
        return map;
    }

    private Map<String, Object> memoryInfo() {
        Map<String, Object> map = new LinkedHashMap<>();
        long total = OS_MX.getTotalMemorySize();
        long free = OS_MX.getFreeMemorySize();
        // All values are in bytes, and used counts everything the OS does not report as free.
        long used = total - free;
        map.put("total", total);
        map.put("free", free);
        map.put("used", used);
        // Example: 6 GiB used of 8 GiB gives 6*10000/8 = 7500, then 75.0. A total of zero or less
        // yields 0.0.
        map.put("usage", total <= 0 ? 0.0 : Math.round(used * 10000d / total) / 100.0);
        return map;
    }

    private Map<String, Object> jvmInfo() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        Runtime rt = Runtime.getRuntime();
        // These are heap figures for this JVM. total is the heap committed now and max is the
        // limit it may grow to, so usage is measured against committed heap, not max.
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        long max = rt.maxMemory();
        long used = total - free;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", runtime.getVmName());
        map.put("version", System.getProperty("java.version"));
        map.put("home", System.getProperty("java.home"));
        map.put("total", total);
        map.put("free", free);
        map.put("max", max);
        map.put("used", used);
        map.put("usage", total <= 0 ? 0.0 : Math.round(used * 10000d / total) / 100.0);
        // startTime is epoch milliseconds and runTime is uptime in milliseconds, left for the
        // client to format.
        map.put("startTime", runtime.getStartTime());
        map.put("runTime", runtime.getUptime());
        return map;
    }

    private List<Map<String, Object>> diskInfo() {
        List<Map<String, Object>> list = new ArrayList<>();
        // One entry is added for each root that File.listRoots reports, for example "/" on Unix or
        // each drive on Windows.
        for (File root : File.listRoots()) {
            Map<String, Object> map = new LinkedHashMap<>();
            long total = root.getTotalSpace();
            // Usable space is what this JVM may write and can be less than the raw free space, so
            // used is total minus usable.
            long free = root.getUsableSpace();
            long used = total - free;
            map.put("path", root.getPath());
            map.put("total", total);
            map.put("free", free);
            map.put("used", used);
            // A root that reports no total size, such as an empty drive, is shown as 0.0 usage.
            map.put("usage", total <= 0 ? 0.0 : Math.round(used * 10000d / total) / 100.0);
            list.add(map);
        }
        return list;
    }
}
