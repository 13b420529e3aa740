/*
 * Manages in-place upgrades of one application jar. The current version and the manifest URL are
 * kept in the first row of the system settings table, and every change to them deletes the
 * "sys:setting" Redis key. checkRemote downloads a JSON manifest and compares its version to the
 * stored one segment by segment as numbers. applyRemote and applyUpload both end in install, which
 * copies the existing jar into the backup directory under a name built from the current version,
 * overwrites the jar, stores the new version and appends a line to upgrade.log. rollback restores
 * the most recently modified backup and deletes it, so repeated rollbacks step back through older
 * backups.
 */
package com.crm.service.impl;

import com.crm.common.BusinessException;
import com.crm.entity.SysSetting;
import com.crm.mapper.SysSettingMapper;
import com.crm.service.UpgradeService;
import com.crm.utils.RedisService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 在线升级：版本号与升级地址保存在系统设置中；安装前备份当前程序文件，可回滚到上一次备份。
 */
@Service
public class UpgradeServiceImpl implements UpgradeService {

    /**
     * Cache key deleted by saveSetting after each settings update.
     */
    private static final String SETTING_CACHE_KEY = "sys:setting";
    /**
     * Whole-name match for names like crm-1.2.0.jar; group 1 captures "1.2.0". A name such as
     * crm-1.2.0-beta.jar does not match.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("crm-(\\d+(?:\\.\\d+)*)\\.jar");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final SysSettingMapper sysSettingMapper;
    private final RedisService redisService;
    private final ObjectMapper objectMapper;
    /**
     * appFile is the jar that gets replaced; the backups and the log both sit under the configured
     * upgrade directory, as <dir>/backup and <dir>/upgrade.log.
     */
    private final Path appFile;
    private final Path backupDir;
    private final Path logFile;

    public UpgradeServiceImpl(SysSettingMapper sysSettingMapper, RedisService redisService, ObjectMapper objectMapper,
                              @Value("${crm.upgrade.dir}") String upgradeDir,
                              @Value("${crm.upgrade.app-file}") String appFile) {
        this.sysSettingMapper = sysSettingMapper;
        this.redisService = redisService;
        this.objectMapper = objectMapper;
        this.appFile = Paths.get(appFile);
        this.backupDir = Paths.get(upgradeDir, "backup");
        this.logFile = Paths.get(upgradeDir, "upgrade.log");
    }

    @Override
    public Map<String, Object> getConfig() {
        SysSetting setting = getSetting();
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("currentVersion", setting.getCurrentVersion());
        config.put("upgradeUrl", setting.getUpgradeUrl());
        return config;
    }

    @Override
    public void setUpgradeUrl(String upgradeUrl) {
        SysSetting setting = getSetting();
        setting.setUpgradeUrl(upgradeUrl);
        saveSetting(setting);
    }

    /**
     * Also called by install and rollback; rollback passes null when the backup's file name does
     * not match PACKAGE_NAME.
     */
    @Override
    public void setCurrentVersion(String version) {
        SysSetting setting = getSetting();
        setting.setCurrentVersion(version);
        saveSetting(setting);
    }

    @Override
    public Map<String, Object> checkRemote() {
        SysSetting setting = getSetting();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("currentVersion", setting.getCurrentVersion());
        // With no URL configured no request is made and hasUpdate is false, so applyRemote stops
        // at this point as well.
        if (!StringUtils.hasText(setting.getUpgradeUrl())) {
            result.put("hasUpdate", false);
            result.put("message", "未配置升级地址");
            return result;
        }
        JsonNode manifest;
        try {
            // Connection errors, non-200 statuses and invalid JSON all reach the caller as one
            // BusinessException carrying the cause's message.
            manifest = objectMapper.readTree(download(setting.getUpgradeUrl()));
        } catch (Exception e) {
            throw new BusinessException("读取升级清单失败：" + e.getMessage());
        }
        // A missing "version" yields "", which compares as 0 in every segment. Example: latest
        // "1.10.0" against current "1.9.2" differs at the second segment, 10 > 9, so hasUpdate is
        // true.
        String latest = manifest.path("version").asText("");
        boolean hasUpdate = compareVersion(latest, setting.getCurrentVersion()) > 0;
        result.put("latestVersion", latest);
        result.put("url", manifest.path("url").asText(""));
        result.put("notes", manifest.path("notes").asText(""));
        result.put("hasUpdate", hasUpdate);
        result.put("message", hasUpdate ? "发现新版本 " + latest : "当前已是最新版本");
        return result;
    }

    @Override
    public Map<String, Object> applyRemote() {
        // Re-runs the check, so the manifest is fetched again before the package is downloaded.
        Map<String, Object> check = checkRemote();
        // "No update" and "no URL" come back as the check map with success=false rather than as an
        // exception.
        if (!Boolean.TRUE.equals(check.get("hasUpdate"))) {
            check.put("success", false);
            return check;
        }
        byte[] content;
        try {
            content = download((String) check.get("url"));
        } catch (Exception e) {
            throw new BusinessException("下载升级包失败：" + e.getMessage());
        }
        // The recorded version is the one in the manifest, not one read from the package.
        return install(content, (String) check.get("latestVersion"), "在线升级");
    }

    @Override
    public Map<String, Object> applyUpload(MultipartFile file) throws Exception {
        // A null original name becomes "null" and fails the match. getFilename drops any leading
        // path, so "dir/crm-1.2.0.jar" is checked as "crm-1.2.0.jar".
        Matcher m = PACKAGE_NAME.matcher(StringUtils.getFilename(String.valueOf(file.getOriginalFilename())));
        if (!m.matches()) {
            throw new BusinessException("无法从文件名识别版本号，文件名应形如 crm-1.2.0.jar");
        }
        return install(file.getBytes(), m.group(1), "上传升级");
    }

    @Override
    public Map<String, Object> rollback() {
        Map<String, Object> result = new LinkedHashMap<>();
        Optional<Path> latest = latestBackup();
        if (latest.isEmpty()) {
            result.put("success", false);
            result.put("message", "没有可回滚的备份");
            return result;
        }
        // The file chosen is the newest by modification time, whatever its name, so a non-matching
        // name leaves version null and that null is then stored.
        Path backup = latest.get();
        Matcher m = PACKAGE_NAME.matcher(backup.getFileName().toString());
        String version = m.matches() ? m.group(1) : null;
        String from = getSetting().getCurrentVersion();
        try {
            // Copying first and then deleting means the next rollback picks the next-older backup.
            // The jar being replaced is not backed up here.
            Files.copy(backup, appFile, StandardCopyOption.REPLACE_EXISTING);
            Files.delete(backup);
        } catch (IOException e) {
            throw new BusinessException("回滚失败：" + e.getMessage());
        }
        setCurrentVersion(version);
        appendLog("回滚 " + from + " -> " + version);
        result.put("success", true);
        result.put("version", version);
        result.put("message", "已回滚到版本 " + version);
        return result;
    }

    @Override
    public Map<String, Object> getLog() {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            result.put("lines", Files.exists(logFile) ? Files.readAllLines(logFile, StandardCharsets.UTF_8) : List.of());
        } catch (IOException e) {
            throw new BusinessException("读取升级日志失败：" + e.getMessage());
        }
        return result;
    }

    /** 备份当前程序文件后写入新版本，并记录版本号与日志 */
    private Map<String, Object> install(byte[] content, String version, String action) {
        // The backup is named after the version being replaced: current 1.2.0 gives
        // backup/crm-1.2.0.jar. Installing again over the same version overwrites that backup.
        String from = getSetting().getCurrentVersion();
        try {
            Files.createDirectories(backupDir);
            // On a first install with no jar present, the backup step is skipped.
            if (Files.exists(appFile)) {
                Files.copy(appFile, backupDir.resolve("crm-" + from + ".jar"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // toAbsolutePath ensures there is a parent even when app-file is a bare file name, for
            // which getParent would return null.
            Path parent = appFile.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            Files.write(appFile, content);
        } catch (IOException e) {
            throw new BusinessException("安装升级包失败：" + e.getMessage());
        }
        // The version and the log change only after the jar write succeeds. Any IOException above
        // aborts before them.
        setCurrentVersion(version);
        appendLog(action + " " + from + " -> " + version);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("version", version);
        result.put("message", "已升级到版本 " + version + "，重启后生效");
        return result;
    }

    /**
     * Backups are ordered by file modification time, not by the version in their names.
     */
    private Optional<Path> latestBackup() {
        if (!Files.isDirectory(backupDir)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(backupDir)) {
            return files.max(Comparator.comparingLong(p -> p.toFile().lastModified()));
        } catch (IOException e) {
            throw new BusinessException("读取备份目录失败：" + e.getMessage());
        }
    }

    /**
     * Each line is prefixed with a yyyy-MM-dd HH:mm:ss timestamp and appended in UTF-8. The file
     * is created when missing.
     */
    private void appendLog(String line) {
        try {
            Files.createDirectories(logFile.getParent());
            Files.writeString(logFile, LocalDateTime.now().format(TIME_FORMATTER) + " " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new BusinessException("写入升级日志失败：" + e.getMessage());
        }
    }

    /**
     * Builds a new client per call with a 5-second connect timeout and a 30-second request
     * timeout, and follows redirects except from HTTPS to HTTP. Any status other than exactly 200
     * throws, and the whole body is held in memory.
     */
    private byte[] download(String url) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<byte[]> resp = client.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() != 200) {
            throw new IOException("HTTP " + resp.statusCode());
        }
        return resp.body();
    }

    /** 按数字逐段比较版本号，如 1.10.0 > 1.9.2 */
    private int compareVersion(String a, String b) {
        // String.valueOf turns null into "null", whose segments strip to 0. Missing trailing
        // segments also count as 0, so "1.2" equals "1.2.0".
        String[] x = String.valueOf(a).split("\\.");
        String[] y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int versionPart(String[] parts, int i) {
        // Non-digits are removed inside a segment, so "2-beta1" reads as 21. A digit run beyond
        // int range throws NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Only the first row returned is used. An empty table raises an error instead of creating
     * defaults.
     */
    private SysSetting getSetting() {
        List<SysSetting> list = sysSettingMapper.selectList(null);
        if (list.isEmpty()) {
            throw new BusinessException("系统设置未初始化，请先在系统设置中保存一次");
        }
        return list.get(0);
    }

    private void saveSetting(SysSetting setting) {
        sysSettingMapper.updateById(setting);
        redisService.delete(SETTING_CACHE_KEY);
    }
}
