/*
 * Derives a stable display identifier for the host: it collects disk, network, board and processor
 * identifiers, joins the non-empty ones, hashes them with SHA-256 and folds the digest into five
 * five-digit hex groups. getMachineCode computes this once and caches it for the life of the
 * class, so hardware changes show up only after a restart. Each collector catches its own errors
 * and returns a fixed marker or fallback value, so a failed probe contributes a constant instead
 * of aborting. Windows probes try PowerShell and then wmic through windowsHardwareId, other
 * systems run sh command chains, and every command goes through execFirstNonEmpty, which keeps
 * only the first meaningful output line.
 */
package com.crm.license.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * 机器码生成工具
 * <p>
 * 原理：采集多种硬件特征（硬盘序列号、MAC地址、主板序列号、CPU序列号），拼接后做 SHA-256，
 * 格式化为 XXXXX-XXXXX-XXXXX-XXXXX-XXXXX 的大写十六进制形式，便于展示。
 */
public class MachineCodeUtil {
    private MachineCodeUtil() {}

    /** 缓存机器码，避免重复计算；volatile 保证 DCL 单例安全 */
    private static volatile String cachedCode = null;

    /** 获取机器码（首次计算后缓存） */
    public static String getMachineCode() {
        // The unlocked check is the fast path; the second check inside the lock ensures that
        // concurrent first callers compute the code only once.
        if (cachedCode == null) {
            synchronized (MachineCodeUtil.class) {
                if (cachedCode == null) {
                    cachedCode = buildMachineCode();
                }
            }
        }
        return cachedCode;
    }

    /** 构建机器码 */
    private static String buildMachineCode() {
        // The order and set of features feed straight into the hash, so reordering, adding or
        // removing one changes the machine code and keys issued for the old code no longer match.
        List<String> features = new ArrayList<>();
        features.add(getDiskSerial());      // 硬盘序列号
        features.add(getMacAddress());      // MAC 地址
        features.add(getMotherboardSerial()); // 主板序列号
        features.add(getCpuSerial());       // CPU 序列号

        // 拼接所有非空特征
        StringBuilder sb = new StringBuilder();
        for (String f : features) {
            // Null or empty features are dropped, such as the empty string from getMacAddress when
            // no interface qualifies; each kept feature gets a trailing '|'.
            if (f != null && !f.isEmpty()) {
                sb.append(f).append("|");
            }
        }
        String raw = sb.toString();
        // This applies only when every collector yields null or empty, giving such hosts a shared
        // constant input.
        if (raw.isEmpty()) {
            raw = "UNKNOWN";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            // 每 5 字节一组，取低 20 位转为 5 位大写十六进制，共 5 段以横线连接
            StringBuilder code = new StringBuilder();
            // Only the first 25 of the 32 digest bytes are read, in five groups of five.
            for (int i = 0; i < 5; i++) {
                int start = i * 5;
                int val = 0;  // 按无符号字节累加
                // val is an int, so shifting in five bytes pushes the first byte out entirely; the
                // digits come from the low 20 bits, the last two and a half bytes of each group.
                for (int j = 0; j < 5 && start + j < hash.length; j++) {
                    val = (val << 8) | (hash[start + j] & 0xFF);
                }
                // The mask caps the value at 0xFFFFF, so %05X always gives exactly five digits;
                // for group bytes ending 0x12 0x34 0x56, val's low bits 0x123456 mask to 0x23456,
                // giving "23456".
                code.append(String.format("%05X", val & 0xFFFFF));
                if (i < 4) code.append("-");
            }
            return code.toString();
        } catch (Exception e) {
            // 极端情况降级
            return "ERROR-" + Integer.toHexString(raw.hashCode()).toUpperCase(Locale.ROOT);
        }
    }

    // ==========================================================================
    // 硬件信息采集（跨平台，失败时降级兜底）
    // ==========================================================================

    /**
     * 硬盘序列号
     * Windows：先试 PowerShell Get-PhysicalDisk，再试 wmic diskdrive get serialnumber。
     * 其他系统：lsblk 磁盘 SERIAL，失败时试 blkid。
     */
    private static String getDiskSerial() {
        try {
            // Any os.name containing "win" selects the Windows probes.
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                return windowsHardwareId(
                        "Get-PhysicalDisk | Select-Object -ExpandProperty SerialNumber",
                        "wmic diskdrive get serialnumber",
                        fallbackDisk());
            }
            // In sh, '||' runs blkid only if lsblk exits non-zero; stderr is discarded and only
            // the first non-empty line is used.
            String r = execFirstNonEmpty(new String[]{"sh", "-c", "lsblk -d -o SERIAL 2>/dev/null || blkid 2>/dev/null"});
            return r != null ? r : fallbackDisk();
        } catch (Exception e) {
            return fallbackDisk();
        }
    }

    /**
     * 硬盘信息兜底：Windows 用系统盘符，其他系统用 /etc/machine-id（不存在时用 "/"）。
     */
    private static String fallbackDisk() {
        try {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                // Falls back to "C:" when the SystemDrive variable is unset.
                return System.getenv("SystemDrive") != null ? System.getenv("SystemDrive") : "C:";
            } else {
                String root = "/";
                // Without /etc/machine-id the constant "/" is used, so such hosts share this
                // feature.
                if (!Files.exists(Paths.get("/etc/machine-id"))) return root;
                return new String(Files.readAllBytes(Paths.get("/etc/machine-id")),
                        StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            // Any error reading the file yields the fixed marker "DISK".
            return "DISK";
        }
    }

    private static String getMacAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<String> macs = new ArrayList<>();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // 跳过回环/虚拟/未启用网卡
                if (ni.isLoopback() || ni.isVirtual() || !ni.isUp()) continue;
                // Interfaces without a hardware address are skipped.
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    // %02X formats a byte by its unsigned value, for example -1 as "FF"; the bytes
                    // are joined with '-'.
                    sb.append(String.format("%02X", mac[i]));
                    if (i < mac.length - 1) sb.append("-");
                }
                macs.add(sb.toString());
            }
            // 按字母序排序，保证同机每次顺序一致
            macs.sort(String::compareTo);
            // The addresses are joined with commas; with no qualifying interface this is "", which
            // buildMachineCode drops.
            return String.join(",", macs);
        } catch (Exception e) {
            return "MAC";
        }
    }

    private static String getMotherboardSerial() {
        try {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                return windowsHardwareId(
                        "(Get-CimInstance Win32_BaseBoard).SerialNumber",
                        "wmic baseboard get serialnumber",
                        "MB");
            }
            // Reads the DMI board serial and falls back to dmidecode only if cat fails.
            String r = execFirstNonEmpty(new String[]{"sh", "-c", "cat /sys/class/dmi/id/board_serial 2>/dev/null || dmidecode -s baseboard-serial 2>/dev/null"});
            return r != null ? r : "MB";
        } catch (Exception e) {
            return "MB";
        }
    }

    private static String getCpuSerial() {
        try {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                return windowsHardwareId(
                        "(Get-CimInstance Win32_Processor).ProcessorId",
                        "wmic cpu get processorid",
                        "CPU");
            }
            // Takes the first cpuinfo line mentioning serial, or the sysctl CPU brand string if
            // that pipeline fails.
            String r = execFirstNonEmpty(new String[]{"sh", "-c", "cat /proc/cpuinfo | grep -i serial 2>/dev/null || sysctl -n machdep.cpu.brand_string 2>/dev/null"});
            return r != null ? r : "CPU";
        } catch (Exception e) {
            return "CPU";
        }
    }

    /**
     * Windows 硬件特征采集（供磁盘/主板/CPU 复用）：先试 PowerShell 命令，再试 wmic 命令，
     * 均无结果时返回 fallback。
     */
    private static String windowsHardwareId(String psCommand, String wmicCommand, String fallback) {
        // The skip words match whole lines without regard to case, filtering headers such as the
        // "SerialNumber" column heading that wmic prints above the value.
        String r = execFirstNonEmpty(new String[]{"powershell", "-NoProfile", "-Command", psCommand},
                "serialnumber", "processorid", "machineguid");
        if (r != null && !r.isEmpty()) return r;
        r = execFirstNonEmpty(new String[]{"cmd.exe", "/c", wmicCommand},
                "serialnumber", "processorid", "machineguid");
        if (r != null && !r.isEmpty()) return r;
        return fallback;
    }

    /** 执行命令返回第一条非空且非标题的结果。skip 为需过滤的标题文案（如 wmic 列头），命中则跳过 */
    private static String execFirstNonEmpty(String[] cmd, String... skip) {
        try {
            // Passing an array avoids shell parsing unless the command itself starts sh,
            // PowerShell or cmd.exe.
            Process p = Runtime.getRuntime().exec(cmd);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    boolean skipLine = false;
                    for (String s : skip) {
                        if (line.equalsIgnoreCase(s)) { skipLine = true; break; }
                    }
                    if (skipLine) continue;
                    // Returns at the first match without reading the rest of the output or waiting
                    // for the process.
                    return line;
                }
            }
            // Reached only when the output ends without a usable line.
            p.waitFor();
        } catch (Exception e) {
            // 命令不存在或执行失败，静默忽略（降级兜底）
        }
        // Null tells callers there was no result, and they then substitute their fallback.
        return null;
    }
}
