/*
 * Lets the front end reach licensing through this application. Status and machine-code reads come
 * from the local license service and machine-code utility. A trial request is forwarded over HTTP
 * to the licensing server set by crm.license.admin-url, and the key it returns is activated
 * locally. The trial flow runs in a fixed order: refuse if a license already exists, post
 * duration, company and machine code, require success in both the HTTP status and the body code,
 * work out the expiry, then hand the key to applyTrialFromRemote. Activation and update share one
 * path, and clear wipes the stored license.
 */
package com.crm.controller;

import com.crm.common.Result;
import com.crm.license.service.LocalLicenseService;
import com.crm.license.utils.MachineCodeUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 授权代理接口（转发到授权服务），前端无需直连授权端：
 * 同时提供 /license/** 与 /api/license/** 两套映射。
 */
@RestController
@RequestMapping({"/license", "/api/license"})
public class LicenseProxyController {

    private final LocalLicenseService licenseService;
    // This mapper is created here rather than injected; it both writes the trial request and
    // parses the server's reply.
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Value("${crm.license.admin-url:https://license.example}")
    private String adminUrl;

    public LicenseProxyController(LocalLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping("/status")
    public Result<Map<String, Object>> status() {
        return Result.success(licenseService.getStatus());
    }

    // /check returns the same status map as /status, so the two paths answer identically.
    @GetMapping("/check")
    public Result<Map<String, Object>> check() {
        return Result.success(licenseService.getStatus());
    }

    @GetMapping("/machine-code")
    public Result<String> machineCode() {
        return Result.success(MachineCodeUtil.getMachineCode());
    }

    /**
     * 在线申请试用：将授权时长、公司名与本机机器码提交到授权服务，
     * 拿到授权端返回的试用激活码后在本地激活。
     */
    @PostMapping("/trial")
    public Result<Map<String, Object>> trial(@RequestBody(required = false) Map<String, Object> body) {
        // Checking locally first avoids a remote call when a license is already held; a repeat
        // refused by the remote side is handled further down.
        if (licenseService.hasLicense()) {
            return Result.error("您已申请过试用/授权，无法重复申请");
        }
        Integer durationDays = body == null ? null : asInt(body.get("durationDays"));
        String companyName = body == null ? null : asString(body.get("companyName"));

        Map<String, Object> reqBody = new HashMap<>();
        // Missing, zero, negative or non-numeric durations fall back to 14 days:
        // {"durationDays":"30"} sends 30, {"durationDays":-5} sends 14. A blank company name is
        // left out of the request.
        reqBody.put("durationDays", (durationDays != null && durationDays > 0) ? durationDays : 14);
        if (companyName != null && !companyName.isBlank()) reqBody.put("companyName", companyName);
        reqBody.put("machineCode", MachineCodeUtil.getMachineCode());

        int httpStatus;
        String respBody;
        try {
            // A new client is built on each call, with a 5-second connect timeout and a 10-second
            // request timeout. Any failure here, including a timeout, a bad URL or a serialisation
            // error, returns the message naming the configured address.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(adminUrl + "/license/trial"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(reqBody)))
                    .build();
            HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());
            httpStatus = resp.statusCode();
            respBody = resp.body();
        } catch (Exception e) {
            return Result.error("授权接口调用失败，请确认授权服务（" + adminUrl + "）可访问后重试");
        }

        try {
            JsonNode root = objectMapper.readTree(respBody);
            // A reply with no code field reads as 500, so it counts as a failure even when the
            // HTTP status is 200.
            int code = root.path("code").asInt(500);
            if (httpStatus != 200 || code != 200) {
                String msg = root.path("message").asText("授权服务返回异常");
                // Repeat-trial wording from the server gets its own local message. Any other
                // message is passed on after a prefix, and a missing one becomes a generic text.
                if (msg.contains("已申请过试用授权") || msg.contains("申请过试用")) {
                    return Result.error("该机器已申请过试用授权，不能重复申请");
                }
                return Result.error("授权接口调用失败：" + msg);
            }
            JsonNode data = root.path("data");
            String licenseKey = data.path("licenseKey").asText(null);
            if (licenseKey == null || licenseKey.isBlank()) {
                return Result.error("授权接口返回数据异常，请稍后重试");
            }
            // Expiry comes from the reply's expireDate when it parses. Otherwise it is today plus
            // the reply's durationDays, or, if that is missing or not positive, the requested
            // duration or 14. Example: no date, reply duration 0, request 30 gives today plus 30.
            LocalDate expireDate = parseFlexDate(data.path("expireDate").asText(null));
            if (expireDate == null) {
                int days = data.path("durationDays").asInt(0);
                if (days <= 0) days = (durationDays != null && durationDays > 0) ? durationDays : 14;
                expireDate = LocalDate.now().plusDays(days);
            }
            // Both the company name typed locally and the one echoed by the server are passed on;
            // the service returns an error text, or null on success.
            String error = licenseService.applyTrialFromRemote(licenseKey, companyName,
                    expireDate, data.path("companyName").asText(null));
            if (error != null) return Result.error(error);
            Map<String, Object> out = new HashMap<>();
            out.put("message", "试用授权激活成功");
            out.put("expireDate", expireDate.toString());
            // The reported duration prefers the reply's durationDays; otherwise it is the day
            // count from today to expiry, so an expiry 14 days out gives 14.
            out.put("durationDays", data.path("durationDays").asInt((int) ChronoUnit.DAYS.between(LocalDate.now(), expireDate)));
            return Result.success(out);
        } catch (Exception e) {
            return Result.error("授权接口返回数据异常，请稍后重试");
        }
    }

    /** 解析授权接口返回的到期日：兼容 yyyy-MM-dd 和 yyyyMMdd 两种格式，解析失败返回 null */
    private LocalDate parseFlexDate(String s) {
        // Null, blank or unparseable input gives null, which lets the caller fall back to a
        // duration.
        if (s == null || s.isBlank()) return null;
        s = s.trim();
        try {
            // Any hyphen selects the yyyy-MM-dd form. Eight characters without a hyphen are read
            // as yyyyMMdd. Any other length returns null without trying to parse.
            if (s.contains("-")) {
                return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
            }
            if (s.length() == 8) {
                return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 激活/更新正式授权 */
    @PostMapping("/activate")
    public Result<String> activate(@RequestBody(required = false) Map<String, Object> body) {
        // A missing body or missing fields pass null to the license service, which decides what
        // error to return.
        String licenseKey = body == null ? null : asString(body.get("licenseKey"));
        String companyName = body == null ? null : asString(body.get("companyName"));
        String error = licenseService.activate(licenseKey, companyName);
        return error != null ? Result.error(error) : Result.success("正式授权激活成功");
    }

    @PostMapping("/update")
    public Result<String> update(@RequestBody(required = false) Map<String, Object> body) {
        // Update is an alias that runs the activation path unchanged.
        return activate(body);
    }

    @PostMapping("/clear")
    public Result<String> clear() {
        licenseService.clear();
        return Result.success("授权已清空");
    }

    // Numbers are truncated, so 14.9 becomes 14, and numeric strings are parsed; anything else
    // gives null, which the trial code treats as "use the default".
    private Integer asInt(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(v.toString()); } catch (Exception e) { return null; }
    }

    // toString turns non-string JSON values, such as numbers, into their text form.
    private String asString(Object v) {
        return v == null ? null : v.toString();
    }
}
