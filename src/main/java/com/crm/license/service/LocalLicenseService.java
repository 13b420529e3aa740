/*
 * Keeps a license key in a local JSON file and reports whether it is usable on this machine.
 * activate and applyTrialFromRemote both go through store, which parses the key with the
 * configured secret, checks it against the current machine code and only then writes the key,
 * company name and trial flag. getStatus and hasLicense go through read, which treats a missing,
 * unreadable or blank-key file as no license. getStatus then repeats the parse and machine check,
 * so a saved key is checked again each time status is requested.
 */
package com.crm.license.service;

import com.crm.license.utils.LicenseKeyUtil;
import com.crm.license.utils.MachineCodeUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 本地授权服务：授权码保存在本地 JSON 文件中，每次读取时重新校验签名、到期日与机器码。
 */
@Service
public class LocalLicenseService {

    private final ObjectMapper objectMapper;
    private final Path licenseFile;
    private final String secret;

    public LocalLicenseService(ObjectMapper objectMapper,
                               @Value("${crm.license.file}") String licenseFile,
                               @Value("${crm.license.secret}") String secret) {
        this.objectMapper = objectMapper;
        this.licenseFile = Paths.get(licenseFile);
        this.secret = secret;
    }

    /** 当前授权状态 */
    public Map<String, Object> getStatus() {
        // The machine code is reported in every outcome, including failures, so the caller can
        // show it even when unlicensed.
        String machineCode = MachineCodeUtil.getMachineCode();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("licensed", false);
        status.put("trial", false);
        status.put("machineCode", machineCode);
        // read yields null for a missing file, a parse error or a blank licenseKey, and each of
        // these falls into the unlicensed message.
        Map<String, Object> stored = read();
        if (stored == null) {
            status.put("message", "未授权，请申请试用或激活正式授权");
            return status;
        }
        LicenseKeyUtil.ParseResult result = LicenseKeyUtil.parse((String) stored.get("licenseKey"), secret);
        if (!result.isValid()) {
            status.put("message", result.getMessage());
            return status;
        }
        if (!result.matches(machineCode)) {
            status.put("message", "license 与本机机器码不匹配");
            return status;
        }
        status.put("licensed", true);
        // Only an explicit Boolean true counts as trial, so a missing or non-boolean value reports
        // false.
        status.put("trial", Boolean.TRUE.equals(stored.get("trial")));
        status.put("companyName", stored.get("companyName"));
        status.put("expireDate", result.getExpireDate().toString());
        // Counts whole days from today to the signed expiry date: an expiry five days ahead gives
        // 5, and an expiry today gives 0.
        status.put("remainingDays", ChronoUnit.DAYS.between(LocalDate.now(), result.getExpireDate()));
        status.put("message", "授权有效");
        return status;
    }

    /** 本地是否已保存授权码（试用或正式） */
    public boolean hasLicense() {
        // Checks only that a non-blank key is stored; it does not check the signature or the
        // machine code.
        return read() != null;
    }

    /** 激活正式授权，成功返回 null，失败返回原因 */
    public String activate(String licenseKey, String companyName) {
        return store(licenseKey, companyName, false);
    }

    /** 保存授权服务下发的试用授权码，成功返回 null，失败返回原因 */
    public String applyTrialFromRemote(String licenseKey, String companyName,
                                       LocalDate expireDate, String remoteCompanyName) {
        // 到期日以授权码内签名保护的日期为准
        return store(licenseKey, StringUtils.hasText(remoteCompanyName) ? remoteCompanyName : companyName, true);
    }

    /** 清空本地授权 */
    public void clear() {
        try {
            Files.deleteIfExists(licenseFile);
        } catch (IOException e) {
            throw new IllegalStateException("授权文件删除失败", e);
        }
    }

    /**
     * Returns null on success or an error message on failure; nothing is written unless the key
     * parses as valid and matches this machine, so a rejected key leaves any existing file
     * untouched.
     */
    private String store(String licenseKey, String companyName, boolean trial) {
        LicenseKeyUtil.ParseResult result = LicenseKeyUtil.parse(licenseKey, secret);
        if (!result.isValid()) {
            return result.getMessage();
        }
        if (!result.matches(MachineCodeUtil.getMachineCode())) {
            return "license 与本机机器码不匹配";
        }
        Map<String, Object> data = new HashMap<>();
        data.put("licenseKey", licenseKey.trim());
        // The company name embedded in the key wins; the caller's name is used only when the key
        // carries none.
        data.put("companyName", StringUtils.hasText(result.getCompanyName()) ? result.getCompanyName() : companyName);
        data.put("trial", trial);
        try {
            // Creates any missing parent directories first, because writeValue cannot create them.
            Path parent = licenseFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            objectMapper.writeValue(licenseFile.toFile(), data);
            return null;
        } catch (IOException e) {
            return "授权文件保存失败：" + e.getMessage();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read() {
        if (!Files.exists(licenseFile)) {
            return null;
        }
        try {
            Map<String, Object> data = objectMapper.readValue(licenseFile.toFile(), Map.class);
            return StringUtils.hasText((String) data.get("licenseKey")) ? data : null;
        } catch (IOException e) {
            return null;
        }
    }
}
