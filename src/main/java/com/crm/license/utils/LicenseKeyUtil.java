/*
 * Builds and verifies license keys that bind a machine code, an expiry date and a company name
 * under a truncated HMAC-SHA256 tag. generate signs the trimmed company name and joins the five
 * dot-separated segments. parse splits a key, recomputes the tag through the same sign method, and
 * rejects it on a mismatch or a past expiry, wrapping the outcome in an immutable ParseResult.
 * Both sides must use the same secret and the same field layout in sign, or every key fails
 * verification.
 */
package com.crm.license.utils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * License 生成与校验共用。
 * <p>
 * 格式：CRM-L1.{机器码}.{yyyyMMdd到期日}.{Base64公司名}.{HMAC签名}
 * <p>
 * 机器码、到期日、公司名均由签名保护，篡改即校验失败。
 */
public class LicenseKeyUtil {

    private static final String PREFIX = "CRM-L1";
    private static final String SEPARATOR = ".";
    private static final DateTimeFormatter FMT = DateTimeFormatter.BASIC_ISO_DATE;  // yyyyMMdd

    private LicenseKeyUtil() {}

    /**
     * 生成 license。到期日由调用方传入，不自动加时长。
     *
     * @param machineCode 机器码
     * @param expireDate  到期日
     * @param companyName 公司名称（签名保护）
     * @param secret      HMAC 密钥
     */
    public static String generate(String machineCode, LocalDate expireDate, String companyName, String secret) {
        // A null company becomes empty and is trimmed before signing, so the signed text and the
        // encoded segment hold the same bytes that parse will later decode and re-sign.
        String company = companyName == null ? "" : companyName.trim();
        String sign = sign(machineCode, expireDate, company, secret);
        // URL-safe Base64 without padding uses only letters, digits, '-' and '_', so this segment
        // never contains the '.' separator; a machine code without dots therefore yields exactly
        // five segments.
        String companyB64 = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(company.getBytes(StandardCharsets.UTF_8));
        return PREFIX + SEPARATOR + machineCode + SEPARATOR + expireDate.format(FMT) + SEPARATOR + companyB64 + SEPARATOR + sign;
    }

    /**
     * 解析 license
     */
    public static ParseResult parse(String licenseKey, String secret) {
        if (licenseKey == null || licenseKey.isBlank()) {
            return ParseResult.fail("license 不能为空");
        }
        String key = licenseKey.trim();
        // split drops trailing empty strings, so a key ending in '.' produces fewer than five
        // parts and fails the format check.
        String[] parts = key.split("\\.");
        // CRM-L1.机器码.到期日.公司名Base64.签名
        if (parts.length != 5 || !PREFIX.equals(parts[0])) {
            return ParseResult.fail("license 格式不正确");
        }
        String machineCode = parts[1];
        LocalDate expireDate;
        try {
            // An unparseable date segment throws and is reported as an invalid date instead of
            // propagating.
            expireDate = LocalDate.parse(parts[2], FMT);
        } catch (Exception e) {
            return ParseResult.fail("license 到期日期无效");
        }
        String companyName;
        try {
            companyName = new String(Base64.getUrlDecoder().decode(parts[3]), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // With an empty company name the signature check still runs, and it passes only if the
            // key was signed for an empty company.
            companyName = "";  // 公司名段解码失败时按空处理
        }
        String signature = parts[4];

        // 签名校验：公司名是签名覆盖字段，篡改即校验失败
        String expect = sign(machineCode, expireDate, companyName, secret);
        // sign emits upper-case hex, so comparing without case also accepts a lower-case
        // signature.
        if (!signature.equalsIgnoreCase(expect)) {
            return ParseResult.fail("license 签名校验失败，请确认 license 有效");
        }
        // isBefore keeps the key valid on the expiry day itself and fails it from the next day,
        // judged by LocalDate.now() in the system default zone.
        if (expireDate.isBefore(LocalDate.now())) {
            return ParseResult.fail("license 已过期，请联系管理员续期");
        }
        return ParseResult.ok(machineCode, expireDate, companyName);
    }

    /**
     * Joins the fields with '|', computes HMAC-SHA256 keyed by the UTF-8 secret, hex-encodes the
     * 32-byte MAC into 64 characters and keeps the first 16 (8 bytes) upper-cased; for example
     * machine "AB12" and company "X" sign "AB12|yyyyMMdd|X". Any exception, including one from a
     * null secret, surfaces as IllegalStateException.
     */
    private static String sign(String machineCode, LocalDate expireDate, String companyName, String secret) {
        try {
            String data = machineCode + "|" + expireDate.format(FMT) + "|" + companyName;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString().substring(0, 16).toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException("HMAC-SHA256 不可用", e);
        }
    }

    /** 校验结果 */
    public static class ParseResult {
        /**
         * Every field except message is null on a failed result.
         */
        private final boolean valid;
        private final String machineCode;
        private final LocalDate expireDate;
        private final String companyName;
        private final String message;

        private ParseResult(boolean valid, String machineCode, LocalDate expireDate, String companyName, String message) {
            this.valid = valid;
            this.machineCode = machineCode;
            this.expireDate = expireDate;
            this.companyName = companyName;
            this.message = message;
        }

        public static ParseResult ok(String machineCode, LocalDate expireDate, String companyName) {
            return new ParseResult(true, machineCode, expireDate, companyName, null);
        }

        public static ParseResult fail(String message) {
            // Failed results carry only the message, so callers must check isValid before reading
            // the other getters.
            return new ParseResult(false, null, null, null, message);
        }

        public boolean isValid() { return valid; }
        public String getMachineCode() { return machineCode; }
        public LocalDate getExpireDate() { return expireDate; }
        public String getCompanyName() { return companyName; }
        public String getMessage() { return message; }

        /** 校验机器码是否匹配 */
        public boolean matches(String machineCode) {
            // The valid check short-circuits, so the null machine code of a failed result is never
            // dereferenced.
            return valid && this.machineCode.equalsIgnoreCase(machineCode);
        }
    }
}
