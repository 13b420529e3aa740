/*
 * Customer service for the CRM: paging queries, public-pool claiming and releasing, creation with
 * generated codes, duplicate detection by name, phone or WeChat, and deal-stage funnel statistics.
 * Several write paths share one code generator, whose in-process memory of the last issued
 * sequence is guarded by the service instance's lock. Claiming renames the customer so that one
 * owner never holds two rows with the same name, then takes ownership with a conditional update.
 * Releasing and deleting both first go through a shared check that no open opportunity still
 * points at the customer. The duplicate check collects candidate customers from three lookups
 * before building one labelled hit per match.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.entity.CrmContact;
import com.crm.entity.CrmCustomer;
import com.crm.entity.CrmOpportunity;
import com.crm.entity.SysUser;
import com.crm.mapper.CrmContactMapper;
import com.crm.mapper.CrmCustomerMapper;
import com.crm.mapper.CrmOpportunityMapper;
import com.crm.mapper.SysUserMapper;
import com.crm.service.CrmContactService;
import com.crm.service.CrmCustomerService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class CrmCustomerServiceImpl implements CrmCustomerService {

    /**
     * The customer mapper backs every customer query and write in this service; the other mappers
     * are only read, for user roles and names, opportunities and contacts.
     */
    private final CrmCustomerMapper customerMapper;
    private final SysUserMapper sysUserMapper;
    private final CrmContactService contactService;
    private final CrmOpportunityMapper opportunityMapper;
    private final CrmContactMapper contactMapper;

    /**
     * Every dependency arrives through this constructor, so the fields never change after
     * construction.
     */
    public CrmCustomerServiceImpl(CrmCustomerMapper customerMapper, SysUserMapper sysUserMapper,
                                   CrmContactService contactService, CrmOpportunityMapper opportunityMapper,
                                   CrmContactMapper contactMapper) {
        this.customerMapper = customerMapper;
        this.sysUserMapper = sysUserMapper;
        this.contactService = contactService;
        this.opportunityMapper = opportunityMapper;
        this.contactMapper = contactMapper;
    }

    @Override
    public IPage<CrmCustomer> getCustomerPage(int pageNum, int pageSize, String customerName,
                                               String customerLevel, String status,
                                               String dealStatus, String ownerId,
                                               Integer dataScope, String deptId) {
        // Blank text filters become null before they reach the mapper, so empty strings from a
        // form never act as filters. ownerId, dataScope and deptId are passed through unchanged.
        Page<CrmCustomer> page = new Page<>(pageNum, pageSize);
        return customerMapper.selectCustomerPage(page,
                StringUtils.hasText(customerName) ? customerName : null,
                StringUtils.hasText(customerLevel) ? customerLevel : null,
                StringUtils.hasText(status) ? status : null,
                StringUtils.hasText(dealStatus) ? dealStatus : null,
                ownerId, dataScope, deptId);
    }

    /** 本进程最近发出的编号流水：编号发出后到插入提交前查不到，取两者较大者，避免并发重号 */
    private String lastCodePrefix;
    /**
     * The prefix is stored with the sequence so that a new day's prefix starts again from the
     * database value and ignores the previous day's counter.
     */
    private long lastCodeSeq;

    /**
     * Synchronized on the service instance, so only concurrent calls within this process are
     * serialized. The result is the larger of the mapper's highest sequence for today's prefix and
     * the last sequence issued here, plus one. For example, if the database reports 7 and this
     * process already issued 9 for the same prefix, seq becomes 10 and the code is the prefix
     * followed by "0010". %04d pads only up to four digits, so sequence 12345 prints all five
     * digits.
     */
    private synchronized String generateCustomerCode() {
        String datePart = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String prefix = "C" + datePart;
        Long max = customerMapper.selectMaxCodeSeq(prefix);
        long seq = Math.max(max == null ? 0 : max, prefix.equals(lastCodePrefix) ? lastCodeSeq : 0) + 1;
        lastCodePrefix = prefix;
        lastCodeSeq = seq;
        return prefix + String.format("%04d", seq);
    }

    @Override
    public IPage<CrmCustomer> getCustomerPoolPage(int pageNum, int pageSize, String customerName,
                                                   String customerLevel, String status) {
        // Only the three text filters apply here, each blanked to null as in getCustomerPage; the
        // pool query has no owner or scope arguments.
        Page<CrmCustomer> page = new Page<>(pageNum, pageSize);
        return customerMapper.selectCustomerPoolPage(page,
                StringUtils.hasText(customerName) ? customerName : null,
                StringUtils.hasText(customerLevel) ? customerLevel : null,
                StringUtils.hasText(status) ? status : null);
    }

    @Override
    public List<CrmCustomer> checkClaimDuplicate(String id, String userId) {
        // When the customer is missing or has no name, this returns an empty list and runs no
        // further query.
        CrmCustomer customer = customerMapper.selectById(id);
        if (customer == null || !StringUtils.hasText(customer.getCustomerName())) {
            return Collections.emptyList();
        }
        String base = customer.getCustomerName();
        // Matches every other customer whose name equals the base or begins with the base followed
        // by " (". For base "Acme", both "Acme" and "Acme (2)" match, but "Acme Ltd" does not.
        return customerMapper.selectList(new LambdaQueryWrapper<CrmCustomer>()
                .ne(CrmCustomer::getId, id)
                .and(w -> w.eq(CrmCustomer::getCustomerName, base)
                        .or()
                        .likeRight(CrmCustomer::getCustomerName, base + " (")));
    }

    @Override
    @Transactional
    public void claimCustomer(String id, String userId) {
        CrmCustomer customer = customerMapper.selectById(id);
        // Ownership is checked twice. This read gives an early, clear error. The conditional
        // update below is what actually stops two concurrent claims.
        if (customer == null) throw new BusinessException("客户不存在");
        if (customer.getOwnerId() != null) throw new BusinessException("该客户已被领取，无法重复领取");

        String finalName = customer.getCustomerName();
        if (StringUtils.hasText(finalName)) {
            // 查该用户名下所有同名客户 / 带编号后缀的客户
            String base = finalName;
            // Only customers the claiming user already owns are counted, so a user who owns
            // nothing under this name keeps the original name unchanged.
            List<CrmCustomer> mine = customerMapper.selectList(new LambdaQueryWrapper<CrmCustomer>()
                    .eq(CrmCustomer::getOwnerId, userId)
                    .and(w -> w.eq(CrmCustomer::getCustomerName, base)
                            .or()
                            .likeRight(CrmCustomer::getCustomerName, base + " (")));
            if (!mine.isEmpty()) {
                // 计算最大编号
                int maxNum = 0;
                // An exact base name counts as number 1. "base (N)" counts as N, and a suffix that
                // does not parse as an integer is skipped. If the user owns "Acme" and "Acme (3)",
                // maxNum is 3 and the claimed customer becomes "Acme (4)". If the user owns only
                // "Acme", the claimed customer becomes "Acme (2)".
                for (CrmCustomer c : mine) {
                    String n = c.getCustomerName();
                    if (n.equals(base)) {
                        maxNum = Math.max(maxNum, 1);
                    } else {
                        // 提取 (N)
                        try {
                            // Strips the leading "base (" and the final character, which is
                            // assumed to be ")", so "Acme (12)" yields "12".
                            String suffix = n.substring((base + " (").length(), n.length() - 1);
                            maxNum = Math.max(maxNum, Integer.parseInt(suffix));
                        } catch (NumberFormatException ignored) {}
                    }
                }
                finalName = base + " (" + (maxNum + 1) + ")";
            }
        }

        // 仅在仍无负责人时领取：并发领取时后到者更新不到记录
        int claimed = customerMapper.update(null,
                new LambdaUpdateWrapper<CrmCustomer>()
                        .eq(CrmCustomer::getId, id)
                        .isNull(CrmCustomer::getOwnerId)
                        .set(CrmCustomer::getOwnerId, userId)
                        .set(CrmCustomer::getCustomerName, finalName));
        // Zero rows updated means another claim set the owner between the read and this update.
        // The exception makes the transaction roll back the failed claim.
        if (claimed == 0) throw new BusinessException("该客户已被领取，无法重复领取");
    }

    @Override
    public String ensureCustomerByName(String name, String userId) {
        if (!StringUtils.hasText(name)) return null;
        // The name is trimmed before both the lookup and the insert, so " Acme " finds or creates
        // "Acme".
        String n = name.trim();
        // Any existing customer with this exact name is reused, whoever owns it. LIMIT 1 keeps
        // selectOne from failing when there are duplicate names.
        CrmCustomer exist = customerMapper.selectOne(new LambdaQueryWrapper<CrmCustomer>()
                .eq(CrmCustomer::getCustomerName, n)
                .last("LIMIT 1"));
        if (exist != null) {
            return exist.getId();
        }
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(n);
        c.setOwnerId(userId);
        c.setCreateBy(userId);
        c.setCustomerCode(generateCustomerCode());
        customerMapper.insert(c);
        // Returns the id that insert assigned to the entity, so callers can link records to the
        // new customer right away.
        return c.getId();
    }

    @Override
    public void releaseCustomer(String id, String userId) {
        CrmCustomer customer = customerMapper.selectById(id);
        if (customer == null) throw new BusinessException("客户不存在");
        if (customer.getOwnerId() == null) throw new BusinessException("该客户已在公海");
        // Owners can release their own customers, and admins can release anyone's. The admin
        // lookup runs only when the caller is not the owner.
        if (!customer.getOwnerId().equals(userId) && !isAdmin(userId)) {
            throw new BusinessException("只能将本人名下客户放入公海");
        }
        assertNoOpenOpportunity(id, "放入公海");
        // The update wrapper's set writes NULL to the owner column explicitly, and a null owner is
        // what marks a customer as being in the pool.
        customerMapper.update(null,
                new LambdaUpdateWrapper<CrmCustomer>()
                        .eq(CrmCustomer::getId, id)
                        .set(CrmCustomer::getOwnerId, null));
    }

    @Override
    public CrmCustomer createPoolCustomer(String customerName, String contactInfo) {
        // A customer with a null owner is a pool customer, so it can be claimed through
        // claimCustomer straight away. Only the name and a generated code are filled in.
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(customerName);
        c.setCustomerCode(generateCustomerCode());
        c.setOwnerId(null);
        customerMapper.insert(c);
        return c;
    }

    @Override
    public String suggestRenamedName(String baseName) {
        // A blank input is returned as it is, without trimming and without any query.
        if (!StringUtils.hasText(baseName)) return baseName;
        String base = baseName.trim();
        // Suffixes start at _2 and go up one at a time until no row that is not deleted has that
        // name. If "Acme_2" exists but "Acme_3" does not, the result is "Acme_3". Each step costs
        // one count query.
        int seq = 2;
        while (true) {
            String candidate = base + "_" + seq;
            Long cnt = customerMapper.selectCount(new LambdaQueryWrapper<CrmCustomer>()
                    .eq(CrmCustomer::getCustomerName, candidate)
                    .eq(CrmCustomer::getDeleted, 0));
            if (cnt == null || cnt == 0) {
                return candidate;
            }
            seq++;
        }
    }

    @Override
    public CrmCustomer createCustomerWithName(String customerName, String userId) {
        // Unlike addCustomer, this skips the duplicate-name check and always generates a new code.
        CrmCustomer c = new CrmCustomer();
        c.setCustomerName(customerName);
        c.setOwnerId(userId);
        c.setCreateBy(userId);
        c.setCustomerCode(generateCustomerCode());
        customerMapper.insert(c);
        return c;
    }

    private boolean isAdmin(String userId) {
        // The role comparison ignores case, so "Admin" and "ADMIN" also count as admin.
        return sysUserMapper.findRolesByUserId(userId).stream()
                .anyMatch(role -> "admin".equalsIgnoreCase(role));
    }

    /** 客户名下仍有进行中（非 won/lost）的销售线索时禁止放入公海或删除 */
    private void assertNoOpenOpportunity(String customerId, String action) {
        // Any stage other than won or lost counts as open. Under SQL NOT IN semantics, an
        // opportunity whose stage is NULL does not match this filter and so does not block the
        // action.
        List<CrmOpportunity> opps = opportunityMapper.selectList(
                new LambdaQueryWrapper<CrmOpportunity>()
                        .eq(CrmOpportunity::getCustomerId, customerId)
                        .notIn(CrmOpportunity::getStage, Arrays.asList("won", "lost")));
        if (opps.isEmpty()) {
            return;
        }
        // Each open opportunity is listed by its code, or by "#" plus its id when it has no code.
        // The entries are joined with the Chinese enumeration comma, and the caller's action word
        // goes at the end of the message.
        String codes = opps.stream()
                .map(o -> StringUtils.hasText(o.getCustomerCode())
                        ? o.getCustomerCode() : "#" + o.getId())
                .collect(Collectors.joining("、"));
        throw new BusinessException("该客户名下还有 " + opps.size()
                + " 个进行中的销售线索（编号：" + codes + "），请先结案或转移后再" + action);
    }

    @Override
    public CrmCustomer getCustomerById(String id) {
        // Turns a missing row into a BusinessException instead of returning null.
        CrmCustomer customer = customerMapper.selectById(id);
        if (customer == null) {
            throw new BusinessException("客户不存在");
        }
        return customer;
    }

    @Override
    @Transactional
    public void addCustomer(CrmCustomer customer) {
        LambdaQueryWrapper<CrmCustomer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CrmCustomer::getCustomerName, customer.getCustomerName());
        // An exact-name match anywhere in the table rejects the new customer before a code is
        // generated.
        if (customerMapper.selectCount(wrapper) > 0) {
            throw new BusinessException("客户名称已存在");
        }
        // A code supplied by the caller is kept. Only a blank one is replaced from the shared
        // generator.
        if (!StringUtils.hasText(customer.getCustomerCode())) {
            customer.setCustomerCode(generateCustomerCode());
        }
        // The insert has to come first, because each contact below needs the new customer's id.
        customerMapper.insert(customer);

        if (customer.getContacts() != null) {
            // Contacts are added one by one through the contact service. Under @Transactional, an
            // unchecked exception from any of them rolls back the customer insert as well.
            for (CrmContact contact : customer.getContacts()) {
                contact.setCustomerId(customer.getId());
                contactService.addContact(contact);
            }
        }
    }

    @Override
    public void updateCustomer(CrmCustomer customer) {
        CrmCustomer old = customerMapper.selectById(customer.getId());
        if (old == null) throw new BusinessException("客户不存在");

        // Only a customer whose stored status is exactly "draft" can still be renamed. The status
        // sent in the incoming object does not matter here.
        boolean isDraft = old.getStatus() != null && "draft".equals(old.getStatus());

        if (!isDraft) {
            // 已保存客户：禁止修改名称
            if (StringUtils.hasText(customer.getCustomerName())
                    && !customer.getCustomerName().equals(old.getCustomerName())) {
                // A non-blank new name that differs from the stored one is rejected. A blank or
                // identical name goes through and is then replaced with the stored name.
                throw new BusinessException("已保存的客户不允许修改客户名称");
            }
            // 保留原名称
            customer.setCustomerName(old.getCustomerName());
        } else {
            // 草稿：检查新名称是否与其他客户重名
            if (StringUtils.hasText(customer.getCustomerName())) {
                // The row being edited is excluded, so saving a draft under its current name does
                // not count as a duplicate of itself.
                long cnt = customerMapper.selectCount(new LambdaQueryWrapper<CrmCustomer>()
                        .eq(CrmCustomer::getCustomerName, customer.getCustomerName())
                        .ne(CrmCustomer::getId, customer.getId()));
                if (cnt > 0) throw new BusinessException("客户名称已存在");
            }
        }
        customerMapper.updateById(customer);
    }

    @Override
    public void deleteCustomer(String id) {
        if (customerMapper.selectById(id) == null) {
            throw new BusinessException("客户不存在");
        }
        // The existence check comes first so that a missing id gives "not found" rather than
        // passing the opportunity check with no rows.
        assertNoOpenOpportunity(id, "删除");
        customerMapper.deleteById(id);
    }

    @Override
    public long countAll() {
        // A null wrapper means no condition, so every row the mapper counts is included.
        return customerMapper.selectCount(null);
    }

    @Override
    public long countByStatus(String status) {
        LambdaQueryWrapper<CrmCustomer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CrmCustomer::getStatus, status);
        return customerMapper.selectCount(wrapper);
    }

    @Override
    public List<Map<String, Object>> checkDuplicate(CrmCustomer customer) {
        List<Map<String, Object>> hits = new ArrayList<>();
        if (customer == null) return hits;
        // A null name becomes "", which later skips the name lookup and the name hits entirely.
        String name = customer.getCustomerName() == null ? "" : customer.getCustomerName().trim();

        // 汇总待校验的手机号 / 微信号（主表 + 联系人子表）
        List<String> targetPhones = new ArrayList<>();
        List<String> targetWechats = new ArrayList<>();
        String mainPhone = customer.getPhone() == null ? "" : customer.getPhone().trim();
        if (StringUtils.hasText(mainPhone)) targetPhones.add(mainPhone);
        if (customer.getContacts() != null) {
            for (CrmContact c : customer.getContacts()) {
                if (c == null) continue;
                if (StringUtils.hasText(c.getPhone())) targetPhones.add(c.getPhone().trim());
                if (StringUtils.hasText(c.getWechat())) targetWechats.add(c.getWechat().trim());
            }
        }
        // Duplicates are removed so the IN lists and the contains checks work on unique, trimmed
        // values. The main phone and contact phones share one list.
        List<String> phones = targetPhones.stream().distinct().collect(Collectors.toList());
        List<String> wechats = targetWechats.stream().distinct().collect(Collectors.toList());

        // 1) 候选客户：按名称 / 按手机号 / 通过联系人命中的客户 union
        Map<String, CrmCustomer> customerMap = new HashMap<>();

        // 客户名称精确命中
        if (StringUtils.hasText(name)) {
            for (CrmCustomer c : customerMapper.selectList(new LambdaQueryWrapper<CrmCustomer>()
                    .eq(CrmCustomer::getCustomerName, name))) {
                customerMap.put(c.getId(), c);
            }
        }
        // 主表手机号精确命中
        if (!phones.isEmpty()) {
            for (CrmCustomer c : customerMapper.selectList(new LambdaQueryWrapper<CrmCustomer>()
                    .in(CrmCustomer::getPhone, phones))) {
                customerMap.put(c.getId(), c);
            }
        }
        // 联系人命中（手机号 / 微信号）
        List<CrmContact> matchedContacts = new ArrayList<>();
        if (!phones.isEmpty() || !wechats.isEmpty()) {
            LambdaQueryWrapper<CrmContact> cw = new LambdaQueryWrapper<>();
            cw.and(w -> {
                if (!phones.isEmpty()) w.in(CrmContact::getPhone, phones);
                if (!wechats.isEmpty()) w.or().in(CrmContact::getWechat, wechats);
            });
            matchedContacts = contactMapper.selectList(cw);
            for (CrmContact ct : matchedContacts) {
                // putIfAbsent with null reserves the id without overwriting a customer already
                // loaded by name or phone. The batch load below fills in these placeholders.
                if (ct.getCustomerId() != null) customerMap.putIfAbsent(ct.getCustomerId(), null);
            }
        }
        // 补全所有候选客户的完整记录
        if (!customerMap.isEmpty()) {
            // Reloads every candidate by id, including those already loaded. A key whose row the
            // batch load does not return stays mapped to null, and the loops below handle that.
            for (CrmCustomer c : customerMapper.selectBatchIds(customerMap.keySet())) {
                customerMap.put(c.getId(), c);
            }
        }

        // 2) 组装 ownerName 映射
        Map<String, String> ownerNames = new HashMap<>();
        Set<String> ownerIds = new HashSet<>();
        // Null placeholders are skipped so that owner lookup never dereferences a missing
        // customer.
        for (CrmCustomer c : customerMap.values()) {
            if (c != null && c.getOwnerId() != null) ownerIds.add(c.getOwnerId());
        }
        if (!ownerIds.isEmpty()) {
            // Owner ids that have no user row simply get no entry, and buildDupHit then shows an
            // empty owner name.
            for (SysUser u : sysUserMapper.selectBatchIds(ownerIds)) {
                ownerNames.put(u.getId(), u.getRealName());
            }
        }

        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        // 3) 组装返回——每条记录附带 matchLabel + matchValue
        // 客户名称命中
        if (StringUtils.hasText(name)) {
            // Hits come out in a fixed group order: name, main phone, contact phone, WeChat.
            // Within each group, customers follow HashMap iteration order. One customer can appear
            // several times, once for each thing that matched.
            for (CrmCustomer c : customerMap.values()) {
                if (c == null) continue;
                if (name.equals(c.getCustomerName())) {
                    hits.add(buildDupHit(c, null, "客户名称", name, ownerNames, fmt));
                }
            }
        }
        // 手机号命中：既可来自主表 phone，也可来自联系人 phone
        if (!phones.isEmpty()) {
            // 主表
            for (CrmCustomer c : customerMap.values()) {
                if (c == null || !StringUtils.hasText(c.getPhone())) continue;
                // The stored main phone is compared as stored, without trimming, against the
                // trimmed input phones.
                if (phones.contains(c.getPhone())) {
                    hits.add(buildDupHit(c, null, "手机号", c.getPhone(), ownerNames, fmt));
                }
            }
            // 联系人
            for (CrmContact ct : matchedContacts) {
                // The customer may be null when the contact's customer id is null or its row was
                // not loaded. The hit is still added, with empty customer fields.
                CrmCustomer c = customerMap.get(ct.getCustomerId());
                if (StringUtils.hasText(ct.getPhone()) && phones.contains(ct.getPhone())) {
                    hits.add(buildDupHit(c, ct, "手机号", ct.getPhone(), ownerNames, fmt));
                }
            }
        }
        // 微信号命中：只能来自联系人
        if (!wechats.isEmpty()) {
            // The contact query matched on phone OR WeChat, so each contact is checked again here
            // and only those whose WeChat is in the input produce a WeChat hit.
            for (CrmContact ct : matchedContacts) {
                CrmCustomer c = customerMap.get(ct.getCustomerId());
                if (StringUtils.hasText(ct.getWechat()) && wechats.contains(ct.getWechat())) {
                    hits.add(buildDupHit(c, ct, "微信号", ct.getWechat(), ownerNames, fmt));
                }
            }
        }
        return hits;
    }

    private Map<String, Object> buildDupHit(CrmCustomer c, CrmContact ct,
                                             String matchLabel, String matchValue,
                                             Map<String, String> ownerNames, DateTimeFormatter fmt) {
        Map<String, Object> m = new HashMap<>();
        // A missing customer is replaced by an empty entity, so its name, code and owner come out
        // as null or "" instead of throwing.
        if (c == null) c = new CrmCustomer();
        m.put("matchLabel", matchLabel);
        m.put("matchValue", matchValue);
        m.put("customerName", c.getCustomerName());
        m.put("customerCode", c.getCustomerCode());
        m.put("contactName", ct == null ? "" : ct.getContactName());
        // Output keys are fixed. Absent owner, contact or create time all become "", while
        // customer name and code can be null.
        m.put("ownerName", c.getOwnerId() == null ? "" : ownerNames.getOrDefault(c.getOwnerId(), ""));
        m.put("createTime", c.getCreateTime() == null ? "" : c.getCreateTime().format(fmt));
        return m;
    }

    @Override
    public Map<String, Object> getCustomerFunnelStats(Integer dataScope, String deptId,
                                                       String userId, String ownerId, String startDate, String endDate) {
        // The mapper returns grouped rows with deal_status, cnt and amount columns. Several rows
        // can normalize to the same stage and are added together.
        List<Map<String, Object>> rows = customerMapper.selectCustomerFunnelStats(
                dataScope, deptId, userId, ownerId, startDate, endDate);

        // 固定 6 阶段顺序；A/B/C/D/E 进入漏斗，F 放弃合作单独展示
        String[] allStages = {"A", "B", "C", "D", "E", "F"};
        String[] funnelStages = {"A", "B", "C", "D", "E"};

        // Every stage starts at zero, so the funnel and stage maps always list all stages in A–F
        // order even when no row exists for a stage.
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
        LinkedHashMap<String, BigDecimal> amounts = new LinkedHashMap<>();
        for (String s : allStages) {
            counts.put(s, 0L);
            amounts.put(s, BigDecimal.ZERO);
        }

        for (Map<String, Object> row : rows) {
            String status = normalizeDealStatus((String) row.get("deal_status"));
            // Rows whose status does not map to A–F are dropped completely, so they count toward
            // neither the total nor any stage.
            if (status == null || !counts.containsKey(status)) continue;
            long c = row.get("cnt") == null ? 0L : ((Number) row.get("cnt")).longValue();
            BigDecimal amt = row.get("amount") == null ? BigDecimal.ZERO
                    : new BigDecimal(row.get("amount").toString());
            counts.put(status, counts.get(status) + c);
            amounts.put(status, amounts.get(status).add(amt));
        }

        long total = 0L;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (String s : allStages) {
            total += counts.get(s);
            totalAmount = totalAmount.add(amounts.get(s));
        }

        List<Map<String, Object>> funnel = new ArrayList<>();
        for (String s : funnelStages) {
            long c = counts.get(s);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("stage", s);
            m.put("count", c);
            m.put("amount", amounts.get(s));
            // 占比按总客户数（含 F 放弃合作）归一
            m.put("share", total == 0 ? 0.0 : Math.round(c * 10000.0 / total) / 100.0);
            funnel.add(m);
        }

        long cooperateCount = counts.get("E");
        long abandonCount = counts.get("F");
        // Stages A through D count as active. E counts as cooperating and F as abandoned.
        long activeCount = counts.get("A") + counts.get("B") + counts.get("C") + counts.get("D");
        // 成客率 = 合作 / (合作 + 放弃)
        double winRate = (cooperateCount + abandonCount) == 0 ? 0.0
                : Math.round(cooperateCount * 10000.0 / (cooperateCount + abandonCount)) / 100.0;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", total);
        result.put("activeCount", activeCount);
        result.put("cooperateCount", cooperateCount);
        result.put("abandonCount", abandonCount);
        result.put("winRate", winRate);
        result.put("totalAmount", totalAmount);
        result.put("funnel", funnel);
        // The raw stage maps are returned as well, and they include F, which the funnel list
        // leaves out.
        result.put("stageCounts", counts);
        result.put("stageAmounts", amounts);
        return result;
    }

    /** 把 won/lost/pending 等英文值映射为 A-F；非法值返回 null */
    private String normalizeDealStatus(String raw) {
        if (raw == null) return null;
        // Matching ignores case and surrounding spaces, so " won" maps to "E", "b" maps to "B",
        // and any other value maps to null.
        String s = raw.trim().toUpperCase();
        if (Arrays.asList("A", "B", "C", "D", "E", "F").contains(s)) return s;
        if ("WON".equals(s)) return "E";
        if ("LOST".equals(s)) return "F";
        if ("PENDING".equals(s)) return "B";
        return null;
    }
}
