/*
 * Manages sales opportunities from creation to close: it lists them and loads their details,
 * creates and edits them, moves them between stages, releases them to the public pool and computes
 * statistics. On create and edit, the customer is first resolved from the submitted id or name,
 * then checked for duplicates and given a dated code. The row is written, and only after that is
 * the inline contact stored, because that step updates by the generated id. A stage change adds a
 * follow-up record and updates the customer's status fields, and a win also creates at most one
 * contract. Code numbering shares in-memory state (lastCodePrefix and lastCodeSeq) across calls,
 * guarded by the synchronized generator.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContact;
import com.crm.entity.CrmContract;
import com.crm.entity.CrmCustomer;
import com.crm.entity.CrmFollowUp;
import com.crm.entity.CrmOpportunity;
import com.crm.mapper.CrmContactMapper;
import com.crm.mapper.CrmContractMapper;
import com.crm.mapper.CrmCustomerMapper;
import com.crm.mapper.CrmFollowUpMapper;
import com.crm.mapper.CrmOpportunityMapper;
import com.crm.service.CrmCustomerService;
import com.crm.service.CrmOpportunityService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 销售线索Service实现
 */
@Service
public class CrmOpportunityServiceImpl implements CrmOpportunityService {

    /** 阶段默认赢单概率 */
    private static final Map<String, Integer> STAGE_PROBABILITY = new HashMap<>();

    static {
        // These keys are the only stages updateStage accepts. addOpportunity falls back to 20 for
        // a stage not listed here.
        STAGE_PROBABILITY.put("initial", 20);
        STAGE_PROBABILITY.put("qualification", 30);
        STAGE_PROBABILITY.put("proposal", 50);
        STAGE_PROBABILITY.put("negotiation", 70);
        STAGE_PROBABILITY.put("won", 100);
        STAGE_PROBABILITY.put("lost", 0);
    }

    /** 阶段中文名 */
    private static final Map<String, String> STAGE_LABEL = new HashMap<>();

    static {
        // Used only to turn a stage key into a display label in duplicate hits; an unknown key is
        // shown as the raw key.
        STAGE_LABEL.put("initial", "初步接触");
        STAGE_LABEL.put("qualification", "需求确认");
        STAGE_LABEL.put("proposal", "方案报价");
        STAGE_LABEL.put("negotiation", "商务谈判");
        STAGE_LABEL.put("won", "赢单");
        STAGE_LABEL.put("lost", "输单");
    }

    /**
     * The mappers do direct reads and writes. customerService handles the pool-related customer
     * operations: rename suggestion, create, ensure by name and release.
     */
    private final CrmOpportunityMapper opportunityMapper;
    private final CrmCustomerMapper customerMapper;
    private final CrmContractMapper contractMapper;
    private final CrmFollowUpMapper followUpMapper;
    private final CrmContactMapper contactMapper;
    private final CrmCustomerService customerService;
    /**
     * One instance is shared by all calls, both to parse contact_info rows and to write contacts
     * as JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /** 本进程最近发出的线索编号流水（插入提交前查不到） */
    private String lastCodePrefix;
    /**
     * Read and written only inside the synchronized code generator. A cached value for an older
     * date prefix is ignored rather than cleared.
     */
    private long lastCodeSeq;

    public CrmOpportunityServiceImpl(CrmOpportunityMapper opportunityMapper,
                                     CrmCustomerMapper customerMapper,
                                     CrmContractMapper contractMapper,
                                     CrmFollowUpMapper followUpMapper,
                                     CrmContactMapper contactMapper,
                                     CrmCustomerService customerService) {
        this.opportunityMapper = opportunityMapper;
        this.customerMapper = customerMapper;
        this.contractMapper = contractMapper;
        this.followUpMapper = followUpMapper;
        this.contactMapper = contactMapper;
        this.customerService = customerService;
    }

    @Override
    public IPage<CrmOpportunity> getOpportunityPage(int pageNum, int pageSize, String keyword,
                                                    String stage, String customerId, String ownerId,
                                                    Integer released, Integer dataScope,
                                                    String deptId, String userId) {
        Page<CrmOpportunity> page = new Page<>(pageNum, pageSize);
        // A blank keyword or stage becomes null. The keyword is also trimmed, but the stage is
        // passed as given, and every other filter goes to the mapper unchanged.
        String kw = StringUtils.hasText(keyword) ? keyword.trim() : null;
        String st = StringUtils.hasText(stage) ? stage : null;
        return opportunityMapper.selectOpportunityPage(page, kw, st, customerId, ownerId,
                released, dataScope, deptId, userId);
    }

    @Override
    public CrmOpportunity getOpportunity(String id) {
        CrmOpportunity opportunity = opportunityMapper.selectOpportunityDetail(id);
        // update, updateStage, checkReleasePoolDuplicate and releaseToPool all call this as their
        // existence check, so each fails with this exception when the id is unknown.
        if (opportunity == null) {
            throw new RuntimeException("销售线索不存在或已删除");
        }
        return opportunity;
    }

    /**
     * 生成销售线索编号：C + 日期(yyyyMMdd) + 4位流水号，同日累计
     */
    private synchronized String generateOpportunityCode() {
        String datePart = LocalDate.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The date comes from LocalDate.now() in the JVM's default time zone, so numbering
        // restarts at 1 when the local date changes.
        String prefix = "C" + datePart;
        // 取最大流水号与本进程上次发出的流水号中的较大者，删除或并发时不重号
        Long max = opportunityMapper.selectMaxCodeSeq(prefix);
        // Example: if the stored maximum is 7 and this instance last issued 9 for the same prefix,
        // seq is 10 and the suffix is 0010. A value above 9999 is written with more digits, not
        // truncated.
        long seq = Math.max(max == null ? 0 : max, prefix.equals(lastCodePrefix) ? lastCodeSeq : 0) + 1;
        // Caching the issued number lets a second call, made before the first insert is visible to
        // the query, still move forward.
        lastCodePrefix = prefix;
        lastCodeSeq = seq;
        return prefix + String.format("%04d", seq);
    }

    /**
     * 解析前端传入的客户ID/名称到对应客户。
     * 同时用于编辑时：客户名被修改→按新名查客户；选中的客户与现名不一致→按名称重新匹配。
     *
     * @param opportunity 前端传入的销售线索（承载 customerId / customerName）
     * @param userId      当前用户
     * @return 解析后的最终客户ID，按名称找不到客户时为 null
     */
    private String resolveCustomerId(CrmOpportunity opportunity, String userId) {
        String customerId = opportunity.getCustomerId();
        // A blank name becomes null, so step 1 then accepts the chosen customer whatever its
        // stored name is.
        String name = StringUtils.hasText(opportunity.getCustomerName())
                ? opportunity.getCustomerName().trim() : null;

        // 1) 还原选中客户的真实ID：优先信任前端选中的 customerId，
        //    只有当该客户存在且名称与当前名称一致时才采纳
        if (customerId != null) {
            CrmCustomer current = customerMapper.selectById(customerId);
            // Example: the id points to customer "A". If the name is "A" or blank, the id is kept
            // and the name is set to the stored one. If the name is "B", control falls through to
            // a lookup by "B".
            if (current != null && (name == null || name.equals(current.getCustomerName()))) {
                opportunity.setCustomerName(current.getCustomerName());
                return customerId;
            }
        }

        // 2) 按名称严格同名查找已有客户
        if (!StringUtils.hasText(name)) {
            // With no name to search by, the incoming id is returned even when no customer row was
            // found for it.
            return customerId;
        }
        // Matches the trimmed name exactly. If several customers share the name, LIMIT 1 takes one
        // of them, with no ordering given.
        CrmCustomer exist = customerMapper.selectOne(
                new LambdaQueryWrapper<CrmCustomer>()
                        .eq(CrmCustomer::getCustomerName, name)
                        .last("LIMIT 1"));
        if (exist != null) {
            opportunity.setCustomerName(exist.getCustomerName());
            return exist.getId();
        }
        // null lets each caller choose: addOpportunity stores it, while updateOpportunity keeps
        // the id the request carried.
        return null;
    }

    /**
     * 在名称末尾加 -1、-2…… 的后缀以避免与未删除的已有线索同名。
     * 跳过 “-{自然数}” 已被占用的序号。
     * 仅在显式传入 appendSuffix=true 时使用。
     */
    private String appendSequenceSuffix(String name) {
        if (!StringUtils.hasText(name)) return name;
        String base = name.trim();
        // The bare name is never returned, even when it is free. The loop has no upper bound and
        // stops at the first k whose candidate no non-deleted opportunity uses; for example, with
        // "Acme-1" and "Acme-2" taken, it returns "Acme-3".
        for (int k = 1; ; k++) {
            String candidate = base + "-" + k;
            // 按候选名严格同名检查是否已被占用
            Long cnt = opportunityMapper.selectCount(
                    new LambdaQueryWrapper<CrmOpportunity>()
                            .eq(CrmOpportunity::getCustomerName, candidate)
                            .eq(CrmOpportunity::getDeleted, 0));
            // A null count is treated the same as zero.
            if (cnt == null || cnt == 0) return candidate;
        }
    }

    /**
     * 检测与候选线索重复的已有销售线索（客户名称 / 联系人手机 / 微信 / 邮箱 任一命中）。
     * 仅返回命中，不抛出。
     */
    @Override
    public List<Map<String, Object>> checkOpportunityDuplicate(CrmOpportunity opportunity) {
        // Uses the same matching as the check inside addOpportunity, but returns the hits to the
        // caller instead of throwing.
        return findDuplicateOpportunities(opportunity);
    }

    /** 查找与候选线索匹配的重复线索列表（精确匹配，联系人信息需在 Java 解析 contact_info） */
    private List<Map<String, Object>> findDuplicateOpportunities(CrmOpportunity opp) {
        List<Map<String, Object>> hits = new ArrayList<>();
        if (opp == null) return hits;
        // Names are compared after trimming only, phone and WeChat as trimmed text, and email
        // lowercased on both sides.
        String name = StringUtils.hasText(opp.getCustomerName()) ? opp.getCustomerName().trim() : "";
        String phone = "";
        String wechat = "";
        String email = "";
        CrmContact c = opp.getContact();
        if (c != null) {
            if (StringUtils.hasText(c.getPhone())) phone = c.getPhone().trim();
            if (StringUtils.hasText(c.getWechat())) wechat = c.getWechat().trim();
            if (StringUtils.hasText(c.getEmail())) email = c.getEmail().trim().toLowerCase();
        }
        // When there is nothing to match on, no query runs and an empty list is returned.
        if (!StringUtils.hasText(name) && phone.isEmpty() && wechat.isEmpty() && email.isEmpty()) return hits;

        // Empty criteria are sent as null. Each returned row is then checked again below, field by
        // field, because contact details sit inside the contact_info JSON.
        List<Map<String, Object>> rows = opportunityMapper.selectOpportunityDuplicate(
                name.isEmpty() ? null : name,
                phone.isEmpty() ? null : phone,
                wechat.isEmpty() ? null : wechat,
                email.isEmpty() ? null : email);

        for (Map<String, Object> row : rows) {
            String rowName = row.get("customer_name") == null ? "" : row.get("customer_name").toString();
            String rowStage = row.get("stage") == null ? "" : row.get("stage").toString();
            String ownerName = row.get("owner_name") == null ? "" : row.get("owner_name").toString();
            String createTime = row.get("create_time") == null ? "" : row.get("create_time").toString();
            String contactInfo = row.get("contact_info") == null ? null : row.get("contact_info").toString();

            String cPhone = "", cWechat = "", cEmail = "";
            // If the JSON cannot be parsed, the row's contact fields stay empty, so that row can
            // still match on name but not on phone, WeChat or email.
            if (StringUtils.hasText(contactInfo)) {
                try {
                    JsonNode node = objectMapper.readTree(contactInfo);
                    if (node != null) {
                        JsonNode p = node.get("phone"); if (p != null) cPhone = p.asText();
                        JsonNode w = node.get("wechat"); if (w != null) cWechat = w.asText();
                        JsonNode e = node.get("email"); if (e != null) cEmail = e.asText().toLowerCase();
                    }
                } catch (Exception ignored) { /* 忽略解析失败 */ }
            }

            // One row can produce up to four hits, one for each criterion it matches; hits are not
            // merged per row.
            if (StringUtils.hasText(name) && name.equals(rowName)) {
                hits.add(buildOppDupHit("客户名称", name, rowName, rowStage, ownerName, createTime));
            }
            if (!phone.isEmpty() && phone.equals(cPhone)) {
                hits.add(buildOppDupHit("手机号", phone, rowName, rowStage, ownerName, createTime));
            }
            if (!wechat.isEmpty() && wechat.equals(cWechat)) {
                hits.add(buildOppDupHit("微信号", wechat, rowName, rowStage, ownerName, createTime));
            }
            if (!email.isEmpty() && email.equals(cEmail)) {
                hits.add(buildOppDupHit("邮箱", email, rowName, rowStage, ownerName, createTime));
            }
        }
        return hits;
    }

    private Map<String, Object> buildOppDupHit(String matchLabel, String matchValue, String customerName,
                                               String stage, String ownerName, String createTime) {
        // Each hit is a flat map for the caller. stageLabel falls back to the raw stage, so an
        // empty stage gives an empty label.
        Map<String, Object> m = new HashMap<>();
        m.put("matchLabel", matchLabel);
        m.put("matchValue", matchValue);
        m.put("customerName", customerName);
        m.put("stage", stage);
        m.put("stageLabel", STAGE_LABEL.getOrDefault(stage, stage));
        m.put("ownerName", ownerName);
        m.put("createTime", createTime);
        return m;
    }

    /**
     * 将内联联系人作为 JSON 保存到线索 contact_info，并同步创建客户联系人，回填 contact_id。
     * 联系人只绑定客户，不写持有人和部门信息。无联系人名时只留 JSON 不建联系人。
     */
    private void saveInlineContact(CrmOpportunity opportunity) {
        CrmContact c = opportunity.getContact();
        if (c == null) return;
        // The opportunity must already be inserted, because updateById works by its id;
        // addOpportunity calls this only after insert.
        opportunity.setContactInfo(toContactInfoJson(c));
        opportunityMapper.updateById(opportunity);
        // A contact row is created only when there is a contact name and a resolved customer;
        // otherwise only the JSON copy in contact_info is kept.
        if (StringUtils.hasText(c.getContactName()) && opportunity.getCustomerId() != null) {
            c.setCustomerId(opportunity.getCustomerId());
            // The id that insert fills in on the contact is read back to link it to the
            // opportunity.
            contactMapper.insert(c);
            opportunity.setContactId(c.getId());
            // A second write is needed to store the contact id, which did not exist at the first
            // update.
            opportunityMapper.updateById(opportunity);
        }
    }

    /** 编辑时：更新 contact_info；若填写了联系人名且有客户，则更新已回填的同客户联系人，没有时新建并回填 contact_id */
    private void updateInlineContact(CrmOpportunity opportunity, CrmOpportunity existing) {
        CrmContact c = opportunity.getContact();
        if (c == null) return;
        opportunity.setContactInfo(toContactInfoJson(c));
        opportunityMapper.updateById(opportunity);
        // Falls back to the stored customer when the request carries none.
        String cid = opportunity.getCustomerId() != null ? opportunity.getCustomerId() : existing.getCustomerId();
        if (StringUtils.hasText(c.getContactName()) && cid != null) {
            c.setCustomerId(cid);
            // Reuses the previously linked contact, so an edit changes that row instead of adding
            // another.
            c.setId(existing.getContactId());
            // The update only affects a contact that still belongs to this customer. If no contact
            // is linked, or zero rows match, a new contact is inserted. Example: the customer
            // changes from X to Y and the linked contact belongs to X, so the update affects 0
            // rows and a new contact is created under Y.
            if (c.getId() == null || contactMapper.update(c, new LambdaUpdateWrapper<CrmContact>()
                    .eq(CrmContact::getId, c.getId()).eq(CrmContact::getCustomerId, cid)) == 0) {
                // Clearing the id lets insert assign a new key instead of reusing the old one.
                c.setId(null);
                contactMapper.insert(c);
            }
            opportunity.setContactId(c.getId());
            opportunityMapper.updateById(opportunity);
        }
    }

    private String toContactInfoJson(CrmContact c) {
        // If serialization fails, null is returned, and callers set contactInfo to that null.
        try { return objectMapper.writeValueAsString(c); } catch (Exception e) { return null; }
    }

    @Override
    @Transactional
    public void addOpportunity(CrmOpportunity opportunity, String userId) {
        // 负责人默认当前用户
        if (opportunity.getOwnerId() == null && userId != null) {
            // Set before validation so that every later step sees an owner whenever a user is
            // known.
            opportunity.setOwnerId(userId);
        }
        // 客户名称必填，不能为空
        if (!StringUtils.hasText(opportunity.getCustomerName())) {
            // Checked first because suffixing, customer resolution and the duplicate check all
            // depend on the name.
            throw new BusinessException("请输入客户名称");
        }
        // 显式传入 appendSuffix 时，为重复名追加 -N 后缀
        if (Boolean.TRUE.equals(opportunity.getAppendSuffix())) {
            // Runs before resolution, so the suffixed name, for example "Acme-3", is what gets
            // matched to an existing customer.
            opportunity.setCustomerName(appendSequenceSuffix(opportunity.getCustomerName()));
        }
        // 解析客户：已选客户则用真实ID，否则按名称严格同名匹配已有客户
        String resolvedCustomerId = resolveCustomerId(opportunity, userId);
        // The result is null when neither the id nor the name matched a customer, so the
        // opportunity can be saved without a customer.
        opportunity.setCustomerId(resolvedCustomerId);
        // skipDuplicateCheck 时跳过重复线索检测
        if (!Boolean.TRUE.equals(opportunity.getSkipDuplicateCheck())) {
            // The duplicate check sees the resolved, and possibly suffixed, name. Any hit aborts
            // the transaction before anything is written.
            List<Map<String, Object>> dups = findDuplicateOpportunities(opportunity);
            if (!dups.isEmpty()) {
                throw new BusinessException("已存在类似的销售线索，请勿重复添加");
            }
        }
        // 默认阶段：初步接触
        if (!StringUtils.hasText(opportunity.getStage())) {
            opportunity.setStage("initial");
        }
        // 根据阶段初始化赢单概率（未指定时）
        if (opportunity.getProbability() == null) {
            // Example: stage "proposal" with no probability gives 50, and an unlisted stage gives
            // 20. An explicit probability is kept even if it does not fit the stage.
            opportunity.setProbability(
                    STAGE_PROBABILITY.getOrDefault(opportunity.getStage(), 20));
        }
        if (opportunity.getOwnerId() == null && userId != null) {
            opportunity.setOwnerId(userId);
        }
        if (opportunity.getIsDemo() == null) {
            opportunity.setIsDemo(0);
        }
        // 生成销售线索编号（C + 日期 + 4位流水号）
        if (!StringUtils.hasText(opportunity.getCustomerCode())) {
            // A caller-supplied code is kept as it is; only a missing one is generated.
            opportunity.setCustomerCode(generateOpportunityCode());
        }
        // The insert must come first, because saveInlineContact updates by the id it assigns.
        opportunityMapper.insert(opportunity);
        // Activation only happens when a customer was resolved.
        activateCustomer(opportunity.getCustomerId());
        saveInlineContact(opportunity);
    }

    @Override
    @Transactional
    public void updateOpportunity(CrmOpportunity opportunity) {
        if (opportunity.getId() == null) {
            throw new RuntimeException("销售线索ID不能为空");
        }
        // 已放入公海的线索，其信息被锁定，不可修改
        CrmOpportunity existing = getOpportunity(opportunity.getId());
        // Only released == 1 locks the opportunity; null or any other value allows edits.
        if (existing.getReleased() != null && existing.getReleased() == 1) {
            throw new BusinessException("该线索已放入公海，信息不可修改");
        }
        // 无客户ID或传入了客户名称时，按客户ID/名称重新解析客户；解析不到则保留原值
        if (opportunity.getCustomerId() == null || StringUtils.hasText(opportunity.getCustomerName())) {
            String resolved = resolveCustomerId(opportunity, existing.getOwnerId());
            // A null result keeps whatever customerId the request carried, which may itself be
            // null.
            if (resolved != null) opportunity.setCustomerId(resolved);
        }
        // 已有编号则沿用，缺失则补发新编号
        if (!StringUtils.hasText(opportunity.getCustomerCode())) {
            // The stored code is kept when the request omits one, so a new code is generated only
            // for rows that never had one.
            opportunity.setCustomerCode(StringUtils.hasText(existing.getCustomerCode())
                    ? existing.getCustomerCode() : generateOpportunityCode());
        }
        // Written before updateInlineContact, which then updates the same row again with contact
        // details.
        opportunityMapper.updateById(opportunity);
        // 联系人信息：落入 contact_info，并同步到客户联系人（按客户关联）
        updateInlineContact(opportunity, existing);
        // 若阶段发生变化，同步客户成交状态
        if (StringUtils.hasText(opportunity.getStage())
                && !opportunity.getStage().equals(existing.getStage())) {
            String customerId = opportunity.getCustomerId() != null
                    ? opportunity.getCustomerId() : existing.getCustomerId();
            syncCustomerOnStageChange(customerId, opportunity.getStage());
            // 构造用于生成合同/跟进记录的线索快照（取本次修改后的关键字段）
            CrmOpportunity merged = new CrmOpportunity();
            merged.setId(opportunity.getId());
            merged.setCustomerId(customerId);
            merged.setCustomerName(opportunity.getCustomerName() != null
                    ? opportunity.getCustomerName() : existing.getCustomerName());
            merged.setEstimatedAmount(opportunity.getEstimatedAmount() != null
                    ? opportunity.getEstimatedAmount() : existing.getEstimatedAmount());
            merged.setOwnerId(opportunity.getOwnerId() != null
                    ? opportunity.getOwnerId() : existing.getOwnerId());
            merged.setIsDemo(existing.getIsDemo());
            // 记录阶段变更跟进记录
            addStageFollowUp(merged, opportunity.getStage());
            if ("won".equals(opportunity.getStage())) {
                generateContractOnWin(merged);
            }
        }
    }

    @Override
    public void updateStage(String id, String stage) {
        // Only the six stage keys are accepted; a null stage is rejected too.
        if (!STAGE_PROBABILITY.containsKey(stage)) {
            throw new RuntimeException("无效的销售阶段：" + stage);
        }
        // Read first to confirm the opportunity exists and to capture the customer, owner and
        // amount used for the follow-up and the contract.
        CrmOpportunity existing = getOpportunity(id);
        CrmOpportunity update = new CrmOpportunity();
        update.setId(id);
        update.setStage(stage);
        // Probability is always reset to the stage default, overwriting any value set by hand.
        update.setProbability(STAGE_PROBABILITY.get(stage));
        opportunityMapper.updateById(update);

        syncCustomerOnStageChange(existing.getCustomerId(), stage);
        // 记录阶段变更跟进记录
        addStageFollowUp(existing, stage);
        if ("won".equals(stage)) {
            // Uses the snapshot from before this call, so the contract takes the amount and owner
            // already stored.
            generateContractOnWin(existing);
        }
    }

    @Override
    public Map<String, Object> checkReleasePoolDuplicate(String id, String userId) {
        // Defaults are returned as they are when the name is blank or there is no conflict.
        Map<String, Object> result = new HashMap<>();
        result.put("duplicated", false);
        result.put("suggestedName", "");
        result.put("conflictNames", new ArrayList<String>());
        CrmOpportunity existing = getOpportunity(id);
        String name = StringUtils.hasText(existing.getCustomerName()) ? existing.getCustomerName().trim() : "";
        if (name.isEmpty()) return result;
        // A conflict is a non-deleted customer owned by this user with exactly this name.
        List<CrmCustomer> conflicts = customerMapper.selectList(
                new LambdaQueryWrapper<CrmCustomer>()
                        .eq(CrmCustomer::getOwnerId, userId)
                        .eq(CrmCustomer::getCustomerName, name)
                        .eq(CrmCustomer::getDeleted, 0));
        List<CrmCustomer> realConflicts = conflicts.stream()
                .filter(c -> existing.getCustomerId() == null || !c.getId().equals(existing.getCustomerId()))
                .collect(Collectors.toList());
        if (!realConflicts.isEmpty()) {
            result.put("duplicated", true);
            List<String> names = realConflicts.stream()
                    .map(CrmCustomer::getCustomerName).distinct().collect(Collectors.toList());
            result.put("conflictNames", names);
            result.put("suggestedName", customerService.suggestRenamedName(name));
        }
        return result;
    }

    @Override
    @Transactional
    public void releaseToPool(String id, String userId, boolean rename) {
        CrmOpportunity existing = getOpportunity(id);
        // An opportunity that is already released is left unchanged, so repeated calls write
        // nothing.
        if (existing.getReleased() != null && existing.getReleased() == 1) return;

        // 1) 线索标记为已放入公海并作废（不删除）
        CrmOpportunity upd = new CrmOpportunity();
        upd.setId(existing.getId());
        upd.setStage("lost");
        upd.setProbability(STAGE_PROBABILITY.get("lost"));
        upd.setReleased(1);
        // The row is kept, marked lost with probability 0 and released = 1; that flag also blocks
        // updateOpportunity afterwards.
        opportunityMapper.updateById(upd);

        // 2) 生成一条流失跟进记录
        addStageFollowUp(existing, "lost");

        String customerId = existing.getCustomerId();
        // 线索未绑定客户（仅有名称）时，按名称取得客户或以建议名新建客户，并回填到线索
        if (customerId == null && StringUtils.hasText(existing.getCustomerName())) {
            if (rename) {
                // With rename set, a new customer is always created under the suggested name, not
                // the name already on the opportunity.
                CrmCustomer nc = customerService.createCustomerWithName(
                        customerService.suggestRenamedName(existing.getCustomerName().trim()), userId);
                customerId = nc.getId();
            } else {
                customerId = customerService.ensureCustomerByName(existing.getCustomerName(), userId);
            }
            if (customerId != null) {
                // The opportunity is linked to the customer before that customer is released, so
                // the link survives even if the release step is skipped.
                CrmOpportunity link = new CrmOpportunity();
                link.setId(existing.getId());
                link.setCustomerId(customerId);
                opportunityMapper.updateById(link);
            }
        }

        // 3) 联动释放该客户，释放失败时忽略
        if (customerId != null) {
            // A BusinessException from the customer release is swallowed, so the opportunity stays
            // released even when its customer cannot be. Other runtime exceptions propagate and
            // roll back the transaction.
            try { customerService.releaseCustomer(customerId, userId); } catch (BusinessException ignored) {}
        }
    }

    @Override
    public void deleteOpportunity(String id) {
        // No existence or released check runs here, and related follow-ups, contacts and contracts
        // are not touched.
        opportunityMapper.deleteById(id);
    }

    @Override
    public Map<String, Object> getStatistics(String customerId) {
        // A null customerId drops the filter and loads opportunities across all customers.
        List<CrmOpportunity> list = opportunityMapper.selectList(
                new LambdaQueryWrapper<CrmOpportunity>()
                        .eq(customerId != null, CrmOpportunity::getCustomerId, customerId));

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal weightedAmount = BigDecimal.ZERO;
        BigDecimal wonAmount = BigDecimal.ZERO;
        long openCount = 0;
        long wonCount = 0;

        for (CrmOpportunity opp : list) {
            BigDecimal amount = opp.getEstimatedAmount() == null
                    ? BigDecimal.ZERO : opp.getEstimatedAmount();
            totalAmount = totalAmount.add(amount);
            int probability = opp.getProbability() == null ? 0 : opp.getProbability();
            // Each row is rounded to 2 decimals before it is summed. Example: an amount of 1000 at
            // probability 70 adds 700.00, and a missing amount or probability adds 0.
            weightedAmount = weightedAmount.add(
                    amount.multiply(BigDecimal.valueOf(probability))
                            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
            // Every stage other than won and lost counts as open, including null and unlisted
            // stages.
            if ("won".equals(opp.getStage())) {
                wonCount++;
                wonAmount = wonAmount.add(amount);
            } else if (!"lost".equals(opp.getStage())) {
                openCount++;
            }
        }

        Map<String, Object> map = new LinkedHashMap<>();
        // total is the list size, so rows of any stage count toward it.
        map.put("total", list.size());
        map.put("openCount", openCount);
        map.put("wonCount", wonCount);
        map.put("totalAmount", totalAmount);
        map.put("weightedAmount", weightedAmount);
        map.put("wonAmount", wonAmount);
        return map;
    }

    /**
     * 销售漏斗统计。SQL按阶段聚合 + Java 汇总 + 漏斗阶梯换算。
     */
    @Override
    public Map<String, Object> getFunnelStats(Integer dataScope, String deptId, String userId,
                                              String ownerId, String startDate, String endDate) {
        List<Map<String, Object>> rows = opportunityMapper.selectFunnelStats(
                dataScope, deptId, userId, ownerId, startDate, endDate);
        // all covers every stage for the totals; funnelStages leaves out lost for the funnel
        // steps.
        String[] all = {"initial", "qualification", "proposal", "negotiation", "won", "lost"};
        String[] funnelStages = {"initial", "qualification", "proposal", "negotiation", "won"};
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
        LinkedHashMap<String, BigDecimal> amounts = new LinkedHashMap<>();
        LinkedHashMap<String, BigDecimal> weighted = new LinkedHashMap<>();
        // Every stage is pre-filled with zero, so stages absent from the query result still appear
        // in the output.
        for (String s : all) { counts.put(s, 0L); amounts.put(s, BigDecimal.ZERO); weighted.put(s, BigDecimal.ZERO); }
        for (Map<String, Object> row : rows) {
            String st = (String) row.get("stage");
            // Rows with a null or unlisted stage are skipped and add to no total.
            if (st == null || !counts.containsKey(st)) continue;
            long cnt = ((Number) row.get("cnt")).longValue();
            BigDecimal amt = new BigDecimal(row.get("amount").toString());
            BigDecimal w = new BigDecimal(row.get("weighted").toString());
            // A later row for the same stage replaces the earlier one rather than adding to it.
            // Each row must carry cnt, amount and weighted.
            counts.put(st, cnt); amounts.put(st, amt); weighted.put(st, w);
        }
        long total = 0; BigDecimal totalAmount = BigDecimal.ZERO; BigDecimal totalWeighted = BigDecimal.ZERO;
        for (String s : all) {
            total += counts.get(s); totalAmount = totalAmount.add(amounts.get(s)); totalWeighted = totalWeighted.add(weighted.get(s));
        }
        // 漏斗阶梯（进行中 + 赢单，不含输单）
        List<Map<String, Object>> funnel = new ArrayList<>();
        for (String s : funnelStages) {
            long c = counts.get(s);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("stage", s); m.put("count", c); m.put("amount", amounts.get(s)); m.put("weighted", weighted.get(s));
            // The share is relative to the total including lost, so funnel shares can add up to
            // less than 100. Example: 3 of 8 gives 3 * 10000 / 8 = 3750, which rounds to 3750 and
            // becomes 37.5.
            m.put("share", total == 0 ? 0.0 : Math.round(c * 10000.0 / total) / 100.0);
            funnel.add(m);
        }
        long wonCount = counts.get("won"); long lostCount = counts.get("lost");
        // Open means every listed stage except won and lost.
        long openCount = total - wonCount - lostCount;
        // Only closed opportunities count. Example: 3 won and 1 lost gives 75.0, and with none
        // closed the rate is 0.
        double winRate = (wonCount + lostCount) == 0 ? 0 : Math.round(wonCount * 10000.0 / (wonCount + lostCount)) / 100.0;
        BigDecimal openAmount = BigDecimal.ZERO, weightedForecast = BigDecimal.ZERO;
        for (String s : funnelStages) {
            // Open amount and weighted forecast cover the four in-progress stages; won and lost
            // are left out.
            if (!"won".equals(s)) { openAmount = openAmount.add(amounts.get(s)); weightedForecast = weightedForecast.add(weighted.get(s)); }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", total); result.put("openCount", openCount); result.put("wonCount", wonCount);
        result.put("lostCount", lostCount); result.put("winRate", winRate);
        result.put("totalAmount", totalAmount); result.put("openAmount", openAmount);
        result.put("weightedForecast", weightedForecast); result.put("totalWeighted", totalWeighted);
        result.put("funnel", funnel);
        result.put("stageCounts", counts); result.put("stageAmounts", amounts); result.put("stageWeighted", weighted);
        return result;
    }

    /**
     * 销售线索赢单后，同步客户成交状态为成交客户（E），并将客户状态置为 active。
     */
    private void syncCustomerOnStageChange(String customerId, String stage) {
        if (customerId == null) {
            return;
        }
        // Only a won stage changes the customer; every other stage returns without writing.
        if ("won".equals(stage)) {
            CrmCustomer customer = customerMapper.selectById(customerId);
            if (customer == null) {
                return;
            }
            boolean dealChanged = !"E".equals(customer.getDealStatus());
            boolean statusChanged = !"active".equals(customer.getStatus());
            // Nothing is written when the customer is already both E and active.
            if (!dealChanged && !statusChanged) {
                return;
            }
            CrmCustomer update = new CrmCustomer();
            update.setId(customerId);
            // Deal status is set whenever either field differs. Status is only included when it is
            // not active; for example, E with status "inactive" gives an update that sets E and
            // active.
            update.setDealStatus("E");
            if (statusChanged) {
                update.setStatus("active");
            }
            customerMapper.updateById(update);
        }
        // 输单/其他阶段暂不处理
    }

    /**
     * 创建线索后，若客户状态不是 active 则置为 active。
     */
    private void activateCustomer(String customerId) {
        if (customerId == null) return;
        CrmCustomer customer = customerMapper.selectById(customerId);
        // A missing customer, or one already active, causes no write.
        if (customer == null || "active".equals(customer.getStatus())) return;
        CrmCustomer update = new CrmCustomer();
        update.setId(customerId);
        update.setStatus("active");
        customerMapper.updateById(update);
    }

    /**
     * 赢单后生成合同（同一线索只生成一次）
     */
    private void generateContractOnWin(CrmOpportunity opportunity) {
        // Without a customer no contract is created, even for a won opportunity.
        if (opportunity == null || opportunity.getId() == null
                || opportunity.getCustomerId() == null) {
            return;
        }
        Long existCount = contractMapper.selectCount(
                new LambdaQueryWrapper<CrmContract>()
                        .eq(CrmContract::getOpportunityId, opportunity.getId()));
        // Any contract already linked to this opportunity stops creation, so repeated wins add
        // nothing.
        if (existCount != null && existCount > 0) {
            return;
        }
        CrmContract contract = new CrmContract();
        // The number is built from the epoch milliseconds at creation time.
        contract.setContractNo("HT" + System.currentTimeMillis());
        String name = StringUtils.hasText(opportunity.getCustomerName())
                ? opportunity.getCustomerName() : "销售合同";
        contract.setContractName(name + "合同");
        contract.setCustomerId(opportunity.getCustomerId());
        contract.setOpportunityId(opportunity.getId());
        // The amount comes from the estimate and stays null when none was given.
        contract.setAmount(opportunity.getEstimatedAmount());
        contract.setStatus("draft");
        contract.setOwnerId(opportunity.getOwnerId());
        contract.setIsDemo(opportunity.getIsDemo() != null ? opportunity.getIsDemo() : 0);
        contractMapper.insert(contract);
    }

    /**
     * 销售线索放入公海 / 阶段变更时自动生成一条跟进记录。
     * 内容以 STAGE:阶段 标记。
     */
    private void addStageFollowUp(CrmOpportunity opportunity, String stage) {
        // Without an id there is nothing to link the record to, so nothing is written.
        if (opportunity == null || opportunity.getId() == null) return;
        CrmFollowUp followUp = new CrmFollowUp();
        followUp.setOpportunityId(opportunity.getId());
        followUp.setCustomerId(opportunity.getCustomerId());
        followUp.setFollowType("stage");
        // Example: a move to won stores the content "STAGE:won".
        followUp.setContent("STAGE:" + stage);
        followUp.setIsDemo(opportunity.getIsDemo() != null ? opportunity.getIsDemo() : 0);
        followUpMapper.insert(followUp);
    }
}
