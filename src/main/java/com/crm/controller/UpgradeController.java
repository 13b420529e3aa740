/*
 * Exposes upgrade operations as REST endpoints under /system/upgrade, each one delegating to
 * UpgradeService and wrapping its return value in a success Result. Endpoints cover reading the
 * configuration, setting the upgrade URL and current version, checking and applying a remote
 * upgrade, applying an uploaded package, rolling back and reading the log. The controller holds no
 * state of its own.
 */
package com.crm.controller;

import com.crm.common.Result;
import com.crm.service.UpgradeService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/system/upgrade")
public class UpgradeController {

    private final UpgradeService upgradeService;

    public UpgradeController(UpgradeService upgradeService) {
        this.upgradeService = upgradeService;
    }

    @GetMapping("/config")
    public Result<Map<String, Object>> config() {
        return Result.success(upgradeService.getConfig());
    }

    @PostMapping("/url")
    public Result<Void> setUpgradeUrl(@RequestBody Map<String, String> body) {
        // Only the upgradeUrl key of the body is read; other keys are ignored, and a missing key
        // passes null to the service.
        upgradeService.setUpgradeUrl(body.get("upgradeUrl"));
        return Result.success();
    }

    @PostMapping("/version")
    public Result<Void> setVersion(@RequestBody Map<String, String> body) {
        // The version is read from the "version" key; a missing key passes null.
        upgradeService.setCurrentVersion(body.get("version"));
        return Result.success();
    }

    @GetMapping("/check")
    public Result<Map<String, Object>> check() {
        return Result.success(upgradeService.checkRemote());
    }

    @PostMapping("/apply")
    public Result<Map<String, Object>> apply() {
        return Result.success(upgradeService.applyRemote());
    }

    @PostMapping("/upload")
    public Result<Map<String, Object>> upload(@RequestParam("file") MultipartFile file) throws Exception {
        return Result.success(upgradeService.applyUpload(file));
    }

    @PostMapping("/rollback")
    public Result<Map<String, Object>> rollback() {
        return Result.success(upgradeService.rollback());
    }

    @GetMapping("/log")
    public Result<Map<String, Object>> log() {
        return Result.success(upgradeService.getLog());
    }
}
