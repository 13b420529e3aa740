/*
 * Declares online upgrade operations: reading and changing the upgrade address and current
 * version, checking a remote manifest, installing from remote or from an upload, rollback, and
 * reading the log, each reporting its result as a map.
 */
package com.crm.service;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 系统在线升级服务
 */
public interface UpgradeService {

    /** 当前版本与升级地址 */
    Map<String, Object> getConfig();

    void setUpgradeUrl(String upgradeUrl);

    void setCurrentVersion(String version);

    /** 读取升级地址上的版本清单，判断是否有新版本 */
    Map<String, Object> checkRemote();

    /** 下载并安装新版本 */
    Map<String, Object> applyRemote();

    /** 安装上传的升级包（文件名形如 crm-1.2.0.jar） */
    Map<String, Object> applyUpload(MultipartFile file) throws Exception;

    /** 回滚到上一次备份的版本 */
    Map<String, Object> rollback();

    /** 升级日志 */
    Map<String, Object> getLog();
}
