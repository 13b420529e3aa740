/*
 * Looks up a company's public registration details, for a CRM customer or for a free-text keyword,
 * through a configurable third-party HTTP API. Both public entry points trim the keyword and pass
 * it to doQuery. doQuery checks the feature switch, normalizes the provider and consults a shared
 * in-memory TTL cache. It then either returns a links-only result when no provider is set, or
 * calls requestProvider (sign, build the URL, GET) followed by parseCompany (error check, unwrap,
 * alias-based field extraction). Lookup failures come back as unsuccessful results rather than
 * exceptions, and only successful lookups are cached.
 */
package com.crm.service.impl;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.crm.common.BusinessException;
import com.crm.config.PublicInfoProperties;
import com.crm.dto.PublicCompanyInfo;
import com.crm.dto.PublicInfoLink;
import com.crm.dto.PublicInfoResult;
import com.crm.entity.CrmCustomer;
import com.crm.service.CrmCustomerService;
import com.crm.service.PublicInfoService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 企业公开信息查询实现。
 * <p>未配置数据源或密钥时返回提示信息 + 公开查询平台跳转链接。</p>
 */
@Slf4j
@Service
public class PublicInfoServiceImpl implements PublicInfoService {

    /**
     * Formats queryTime, so a cached result keeps the time of the call that fetched it.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String PROVIDER_NONE = "none";
    private static final String PROVIDER_QCC = "qcc";
    private static final String PROVIDER_AIQICHA = "aiqicha";
    /**
     * Once the cache holds more than this many entries, putCache empties it entirely before adding
     * the next entry.
     */
    private static final int MAX_CACHE_SIZE = 500;

    /** 企查查 API 默认域名 */
    private static final String QCC_BASE_URL = "https://api.qcc.com";
    /** 爱企查 API 默认域名 */
    private static final String AIQICHA_BASE_URL = "https://openapi.aiqicha.baidu.com";

    private final CrmCustomerService customerService;
    private final PublicInfoProperties props;
    private final ObjectMapper objectMapper;

    /**
     * Keyed by provider + ":" + trimmed keyword, so switching provider never serves another
     * provider's data; ConcurrentHashMap lets concurrent requests share it.
     */
    private final Map<String, CacheItem> cache = new ConcurrentHashMap<>();

    public PublicInfoServiceImpl(CrmCustomerService customerService, PublicInfoProperties props, ObjectMapper objectMapper) {
        this.customerService = customerService;
        this.props = props;
        this.objectMapper = objectMapper;
    }

    @Override
    public PublicInfoResult queryByCustomerId(String customerId, boolean refresh) {
        // Keyword choice: the credit code wins when it has text, otherwise the customer name is
        // used; the exception below fires only when both are blank.
        CrmCustomer customer = customerService.getCustomerById(customerId);
        String keyword = StringUtils.hasText(customer.getCreditCode()) ? customer.getCreditCode() : customer.getCustomerName();
        if (!StringUtils.hasText(keyword)) {
            throw new BusinessException("客户名称为空，无法查询公开信息");
        }
        return doQuery(keyword.trim(), refresh);
    }

    @Override
    public PublicInfoResult queryByKeyword(String keyword, boolean refresh) {
        if (!StringUtils.hasText(keyword)) {
            throw new BusinessException("请输入企业名称或统一社会信用代码");
        }
        return doQuery(keyword.trim(), refresh);
    }

    private PublicInfoResult doQuery(String keyword, boolean refresh) {
        // The disabled switch and blank keywords are the only cases surfaced as exceptions; every
        // later failure becomes a result with success=false.
        if (!props.isEnabled()) {
            throw new BusinessException("企业公开信息查询功能已关闭");
        }
        String provider = normalizeProvider(props.getProvider());
        String cacheKey = provider + ":" + keyword;
        // With refresh=true or caching off, the cache read is skipped; a fresh success then
        // overwrites the entry. A missing or expired entry is removed here, so stale items do not
        // linger once they are asked for.
        if (!refresh && props.getCacheSeconds() > 0) {
            CacheItem cached = cache.get(cacheKey);
            if (cached != null && !cached.isExpired()) {
                // The cached object itself is returned, so all callers share one instance until it
                // expires.
                return cached.getData();
            }
            cache.remove(cacheKey);
        }

        PublicInfoResult result = new PublicInfoResult();
        result.setKeyword(keyword);
        result.setProvider(provider);
        result.setProviderLabel(providerLabel(provider));
        result.setQueryTime(LocalDateTime.now().format(TIME_FORMATTER));
        // Links are attached before any provider call, so even failed or unconfigured results give
        // the user manual search pages.
        result.setLinks(buildLinks(keyword));

        if (PROVIDER_NONE.equals(provider)) {
            result.setConfigured(false);
            result.setSuccess(false);
            result.setMessage("未配置第三方数据源（企查查/爱企查），可通过下方平台查询企业公开信息");
            return result;
        }

        try {
            String body = requestProvider(provider, keyword);
            PublicCompanyInfo info = parseCompany(body);
            // An empty parse (no name found under any alias) counts as "not found" and is not
            // cached, so the next call asks the provider again.
            if (info == null || !StringUtils.hasText(info.getName())) {
                result.setConfigured(true);
                result.setSuccess(false);
                result.setMessage("未查询到「" + keyword + "」的公开信息");
                return result;
            }
            result.setConfigured(true);
            result.setSuccess(true);
            result.setCompany(info);
            result.setMessage("数据源：" + providerLabel(provider));
            if (props.getCacheSeconds() > 0) {
                putCache(cacheKey, result);
            }
            return result;
        } catch (BusinessException e) {
            result.setConfigured(true);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        } catch (Exception e) {
            log.warn("企业公开信息查询失败, keyword={}, provider={}", keyword, provider, e);
            result.setConfigured(true);
            result.setSuccess(false);
            result.setMessage("公开信息查询失败：" + e.getMessage());
            return result;
        }
    }

    /**
     * 调用第三方接口获取原始 JSON（各平台返回结构解析由 parseCompany 按经验字段容错）。
     */
    private String requestProvider(String provider, String keyword) {
        // Runs before any URL work, so a missing app key or secret fails without a network call.
        requireCredential();
        String baseUrl = StringUtils.hasText(props.getBaseUrl()) ? trimEnd(props.getBaseUrl()) : defaultBaseUrl(provider);
        String endpoint = StringUtils.hasText(props.getEndpoint()) ? props.getEndpoint() : defaultEndpoint(provider);
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }

        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        // The keyword parameter name defaults to "key"; LinkedHashMap keeps it first in the query
        // string, ahead of any signing parameters.
        params.put(StringUtils.hasText(props.getKeywordParam()) ? props.getKeywordParam() : "key", keyword);

        if (PROVIDER_QCC.equals(provider)) {
            // 企查查：AppKey + Timespan(Unix秒) + Token=MD5(AppKey + Timespan + SecretKey) 转大写
            String timespan = String.valueOf(System.currentTimeMillis() / 1000);
            // The token is the uppercase MD5 hex of appKey, timespan and secret concatenated with
            // no separator; the timespan uses whole seconds (milliseconds / 1000).
            String token = SecureUtil.md5(props.getAppKey() + timespan + props.getAppSecret()).toUpperCase();
            headers.put("AppKey", props.getAppKey());
            headers.put("Timespan", timespan);
            headers.put("Token", token);
        } else if (PROVIDER_AIQICHA.equals(provider)) {
            // 爱企查：appKey/timestamp(毫秒)/sign=MD5(appKey + timestamp + secret) 转大写，作为查询参数
            String timestamp = String.valueOf(System.currentTimeMillis());
            // Same signing scheme as above but with a millisecond timestamp, and the values go in
            // the query string rather than headers; the "custom" provider gets no signing at all.
            String sign = SecureUtil.md5(props.getAppKey() + timestamp + props.getAppSecret()).toUpperCase();
            params.put("appKey", props.getAppKey());
            params.put("timestamp", timestamp);
            params.put("sign", sign);
        }

        String url = appendQuery(baseUrl + endpoint, params);
        // The timeout is given in milliseconds, e.g. timeoutSeconds 10 becomes 10000; the
        // try-with-resources closes the response.
        try (HttpResponse response = HttpRequest.get(url)
                .headerMap(headers, false)
                .header("Accept", "application/json")
                .charset(StandardCharsets.UTF_8)
                .timeout(props.getTimeoutSeconds() * 1000)
                .execute()) {
            // Only an exact 200 is accepted; a redirect or 204 is reported as a failure status.
            if (response.getStatus() != 200) {
                throw new BusinessException("第三方接口返回状态码 " + response.getStatus());
            }
            return response.body();
        } catch (BusinessException e) {
            // Rethrown as is so the status message above is not wrapped again by the generic
            // handler below.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("调用" + providerLabel(provider) + "接口失败：" + e.getMessage());
        }
    }

    private void requireCredential() {
        if (!StringUtils.hasText(props.getAppKey()) || !StringUtils.hasText(props.getAppSecret())) {
            throw new BusinessException("未配置第三方数据源密钥，请在 application.yml 的 crm.public-info 中配置 app-key / app-secret");
        }
    }

    private String defaultBaseUrl(String provider) {
        // Any provider other than PROVIDER_AIQICHA, including "custom", falls back to QCC_BASE_URL
        // unless a base URL is configured.
        return PROVIDER_AIQICHA.equals(provider) ? AIQICHA_BASE_URL : QCC_BASE_URL;
    }

    private String defaultEndpoint(String provider) {
        if (PROVIDER_AIQICHA.equals(provider)) {
            return "/openapi/getCompanyBasicInfo";
        }
        return "/api/ECICompany/GetCompanyBasicInfo";
    }

    private String normalizeProvider(String provider) {
        // Case and surrounding spaces are ignored, e.g. " QCC " becomes "qcc"; null, blank or
        // unknown values all map to PROVIDER_NONE, so providerLabel never sees null.
        String p = provider == null ? "" : provider.trim().toLowerCase();
        if (PROVIDER_QCC.equals(p) || PROVIDER_AIQICHA.equals(p) || "custom".equals(p)) {
            return p;
        }
        return PROVIDER_NONE;
    }

    private String providerLabel(String provider) {
        switch (provider) {
            case PROVIDER_QCC:
                return "企查查";
            case PROVIDER_AIQICHA:
                return "爱企查";
            case "custom":
                return "自定义接口";
            default:
                return "未配置";
        }
    }

    private String trimEnd(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private String appendQuery(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        // If the URL already has a '?' (e.g. an endpoint configured with fixed parameters), the
        // first appended pair uses '&'. Null values are skipped; values are UTF-8 URL-encoded but
        // keys are not.
        boolean first = url.indexOf('?') < 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                continue;
            }
            sb.append(first ? "?" : "&").append(entry.getKey()).append("=")
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            first = false;
        }
        return sb.toString();
    }

    /**
     * 解析第三方返回的企业信息（容错多种字段命名：企查查/爱企查/标准风格）。
     */
    private PublicCompanyInfo parseCompany(String body) throws Exception {
        JsonNode root = objectMapper.readTree(body);
        if (root == null || root.isNull()) {
            // A literal JSON null or a null tree is reported as an empty reply rather than parsed
            // into an empty company.
            throw new BusinessException("第三方接口返回内容为空");
        }
        // 标准错误码判定
        checkError(root);
        // The error check runs on the top-level node; field extraction runs on the unwrapped node.
        JsonNode node = unwrap(root);

        PublicCompanyInfo info = new PublicCompanyInfo();
        // Each field takes the first alias holding a non-blank scalar. "url" appears in both the
        // website and sourceUrl lists, so a reply with only "url" fills both fields.
        info.setName(text(node, "Name", "name", "entName", "enterpriseName", "companyName", "CompanyName"));
        info.setCreditCode(text(node, "CreditCode", "creditCode", "unifiedSocialCreditCode", "TaxNo", "taxNo"));
        info.setLegalPerson(text(node, "OperName", "operName", "legalPerson", "legalRepresentative", "frName"));
        info.setRegStatus(text(node, "Status", "status", "regStatus", "entStatus", "operatingStatus", "RegStatus"));
        info.setRegCapital(text(node, "RegistCapi", "registCapi", "regCapital", "registeredCapital"));
        info.setEstablishDate(text(node, "StartDate", "startDate", "establishDate", "foundTime", "esDate"));
        info.setCompanyType(text(node, "EconomyKind", "economyKind", "companyType", "entType"));
        info.setIndustry(text(node, "Industry", "industry", "industryName", "IndustryName"));
        info.setAddress(text(node, "Address", "address", "regAddress", "registeredAddress", "regLocation"));
        info.setBusinessScope(text(node, "Scope", "scope", "businessScope", "operateScope", "businessScopeAll"));
        info.setPhone(text(node, "ContactNumber", "contactNumber", "phone", "tel", "Telephone"));
        info.setEmail(text(node, "Email", "email", "EmailAddress"));
        info.setWebsite(text(node, "Website", "website", "url", "WebSite"));
        info.setEmployees(text(node, "EmployeeCount", "employeeCount", "staffNum", "insuredCount"));
        info.setSourceUrl(text(node, "Url", "url", "detailUrl", "DetailUrl"));
        return info;
    }

    /**
     * 下钻常见包裹节点：Result / Data / DataList / items / list / records 等
     */
    private JsonNode unwrap(JsonNode root) {
        // Keys are tried in this order and only one level is descended; the first key holding an
        // object or array wins, and scalar values under these keys are skipped.
        String[] keys = {"Result", "result", "Data", "data", "DataList", "dataList", "items", "list", "records"};
        for (String key : keys) {
            JsonNode node = root.get(key);
            if (node == null || node.isNull()) {
                continue;
            }
            if (node.isArray()) {
                // For an array only the first element is used; an empty array falls back to the
                // root, which usually yields no name and so a "not found" result.
                return node.isEmpty() ? root : node.get(0);
            }
            if (node.isObject()) {
                return node;
            }
        }
        return root;
    }

    private void checkError(JsonNode node) {
        // Only scalar status-like fields are read, because text skips objects and arrays.
        String status = text(node, "Status", "status", "code", "errcode", "errorCode");
        if (!StringUtils.hasText(status)) {
            return;
        }
        String value = status.trim();
        boolean ok = "200".equals(value) || "0".equals(value) || "1".equals(value)
                || "success".equalsIgnoreCase(value) || "ok".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        // 数字/错误类字符串才判定为错误码（成功标识放行）
        boolean isErrorCode = value.matches("-?\\d+") || "error".equalsIgnoreCase(value)
                || "fail".equalsIgnoreCase(value) || "failure".equalsIgnoreCase(value);
        if (!ok && isErrorCode) {
            String message = text(node, "Message", "message", "msg", "errmsg", "errorMsg");
            // The provider's own message is preferred; otherwise the raw code is echoed.
            throw new BusinessException(StringUtils.hasText(message) ? message : "第三方接口返回错误：" + value);
        }
    }

    private String text(JsonNode node, String... keys) {
        if (node == null) {
            return null;
        }
        for (String key : keys) {
            JsonNode value = node.get(key);
            // Numbers and booleans are turned into text by asText, e.g. 5000 becomes "5000";
            // objects, arrays and blank strings move on to the next alias.
            if (value != null && !value.isNull() && !value.isContainerNode()) {
                String str = value.asText();
                if (StringUtils.hasText(str)) {
                    return str.trim();
                }
            }
        }
        return null;
    }

    private List<PublicInfoLink> buildLinks(String keyword) {
        // The keyword is URL-encoded once and used in the first two search links; the third link
        // is a fixed landing page that does not carry the keyword.
        String q = URLEncoder.encode(keyword, StandardCharsets.UTF_8);
        List<PublicInfoLink> links = new ArrayList<>();
        links.add(new PublicInfoLink("爱企查", "https://aiqicha.baidu.com/s?q=" + q));
        links.add(new PublicInfoLink("企查查", "https://www.qcc.com/web/search?key=" + q));
        links.add(new PublicInfoLink("国家企业信用信息公示系统", "https://www.gsxt.gov.cn/index.html"));
        return links;
    }

    private void putCache(String key, PublicInfoResult result) {
        // The whole map is cleared rather than evicting old entries, so the map can reach one
        // entry past MAX_CACHE_SIZE before the next put empties it.
        if (cache.size() > MAX_CACHE_SIZE) {
            cache.clear();
        }
        cache.put(key, new CacheItem(result));
    }

    private final class CacheItem {
        private final PublicInfoResult data;
        private final long expireAt;

        private CacheItem(PublicInfoResult data) {
            this.data = data;
            // The TTL is read once at creation, e.g. cacheSeconds 600 gives now + 600000 ms, so
            // later config changes do not affect existing entries.
            this.expireAt = System.currentTimeMillis() + props.getCacheSeconds() * 1000L;
        }

        private PublicInfoResult getData() {
            return data;
        }

        private boolean isExpired() {
            // Strict comparison: an entry is still served at exactly expireAt and becomes expired
            // a millisecond later.
            return System.currentTimeMillis() > expireAt;
        }
    }
}
