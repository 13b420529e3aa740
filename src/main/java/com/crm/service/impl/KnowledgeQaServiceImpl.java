/*
 * Answers free-text questions from a table of knowledge entries and also manages those entries
 * (paged search, get, add, update, delete, one-time seeding). ask normalizes the question, loads
 * every enabled entry and scores each with score, which adds exact-match, containment, keyword and
 * bigram-similarity points. The best entry wins only if it reaches MATCH_THRESHOLD; its hit count
 * is then raised in the database. Otherwise notFound builds a reply with up to three suggested
 * questions, reusing the same scores. normalize must be applied to both sides before scoring,
 * because every string comparison assumes punctuation-free, lower-case text.
 */
package com.crm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.common.BusinessException;
import com.crm.dto.KnowledgeAnswer;
import com.crm.entity.KnowledgeQa;
import com.crm.mapper.KnowledgeQaMapper;
import com.crm.service.KnowledgeQaService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class KnowledgeQaServiceImpl implements KnowledgeQaService {

    /** 低于该分数视为未匹配，给出推荐问题。 */
    private static final double MATCH_THRESHOLD = 18.0;
    /** 标点/空白，用于归一化比较 */
    private static final Pattern PUNCT = Pattern.compile("[\\s\\p{Punct}，。！？、；：“”‘’（）《》【】·…—,.!?;:'\"()\\[\\]{}<>|/\\\\+*#@$%^&_=~`-]");

    private final KnowledgeQaMapper qaMapper;

    public KnowledgeQaServiceImpl(KnowledgeQaMapper qaMapper) {
        this.qaMapper = qaMapper;
    }

    /**
     * Blank or null input is rejected before any database access.
     */
    @Override
    public KnowledgeAnswer ask(String question) {
        if (!StringUtils.hasText(question)) {
            throw new BusinessException("请输入问题");
        }
        String normalized = normalize(question);
        // Entries come back ordered by id, so the scan below sees the oldest entries first.
        List<KnowledgeQa> all = qaMapper.selectList(
                new LambdaQueryWrapper<KnowledgeQa>()
                        .eq(KnowledgeQa::getEnabled, 1)
                        .orderByAsc(KnowledgeQa::getId));
        if (all.isEmpty()) {
            return notFound(normalized, Collections.emptyList());
        }

        KnowledgeQa best = null;
        double bestScore = 0d;
        for (KnowledgeQa k : all) {
            double score = score(k, normalized);
            // Strict comparison means that on equal scores the entry with the lowest id is kept.
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }

        // best stays null only when every entry scored 0, e.g. no shared bigram, keyword or
        // containment.
        if (best == null || bestScore < MATCH_THRESHOLD) {
            return notFound(normalized, all);
        }

        // 命中次数+1
        try {
            // 在数据库中原子累加，并发命中时不丢次数
            qaMapper.update(new KnowledgeQa(), new LambdaUpdateWrapper<KnowledgeQa>()
                    .eq(KnowledgeQa::getId, best.getId())
                    .setSql("hit_count = IFNULL(hit_count, 0) + 1"));
        } catch (Exception ignored) {
            // 命中统计失败不影响返回答案
        }

        KnowledgeAnswer answer = new KnowledgeAnswer();
        answer.setMatched(true);
        answer.setQuestion(best.getQuestion());
        answer.setAnswer(best.getAnswer());
        answer.setCategory(best.getCategory());
        // Rounds to one decimal: 95.333 becomes 953.33, rounds to 953, then 95.3.
        answer.setScore(Math.round(bestScore * 10) / 10.0);
        return answer;
    }

    /** 计算问题与知识条目的匹配分数（越高越相关）。 */
    private double score(KnowledgeQa k, String normalizedQuestion) {
        // Entries without question text can never match. Worked example: the input "如何新增客户"
        // against "如何新增客户？" normalizes to equal strings (100), hits the keywords 客户 and 新增 (2 ×
        // 15), and has Jaccard 1.0 (30), for a total of 160.
        if (!StringUtils.hasText(k.getQuestion())) return 0d;
        double s = 0d;
        String nq = normalize(k.getQuestion());
        // 1) 完全相等或互相包含
        if (nq.length() > 0) {
            if (nq.equals(normalizedQuestion)) {
                s += 100d;
            } else if (nq.contains(normalizedQuestion) || normalizedQuestion.contains(nq)) {
                s += 80d;
            }
        }
        // 2) 关键词命中
        if (StringUtils.hasText(k.getKeywords())) {
            // Keywords are split on ASCII or full-width commas, the enumeration comma, semicolons
            // or whitespace. They are not normalized, so they only hit if already lower case and
            // free of punctuation. A keyword listed twice scores twice.
            String[] kws = k.getKeywords().split("[,，、;；\\s]+");
            for (String kw : kws) {
                // One-character keywords are ignored so that single common characters do not add
                // points.
                if (kw.length() >= 2 && normalizedQuestion.contains(kw)) {
                    s += 15d;
                }
            }
        }
        // 3) 字符 bigram Jaccard 相似度（兜底）
        s += jaccardBigram(normalizedQuestion, nq) * 30d;
        return s;
    }

    /**
     * Intersection size divided by union size of the two bigram sets. Example: "abc" gives {ab,
     * bc} and "abd" gives {ab, bd}; they share 1 of 3 distinct bigrams, so the result is 0.333.
     */
    private double jaccardBigram(String a, String b) {
        Set<String> sa = bigrams(a);
        Set<String> sb = bigrams(b);
        if (sa.isEmpty() || sb.isEmpty()) return 0d;
        Set<String> union = new HashSet<>(sa);
        union.addAll(sb);
        int common = 0;
        for (String x : sa) if (sb.contains(x)) common++;
        return (double) common / union.size();
    }

    private Set<String> bigrams(String s) {
        Set<String> set = new HashSet<>();
        int len = s.length();
        // A one-character string becomes a one-element set so it can still match; an empty string
        // gives an empty set and thus similarity 0.
        if (len < 2) {
            if (len == 1) set.add(s);
            return set;
        }
        for (int i = 0; i < len - 1; i++) {
            set.add(s.substring(i, i + 2));
        }
        return set;
    }

    /**
     * The reply's question field carries the normalized input, not a stored question. With an
     * empty list no suggestions are added.
     */
    private KnowledgeAnswer notFound(String normalizedQuestion, List<KnowledgeQa> all) {
        KnowledgeAnswer answer = new KnowledgeAnswer();
        answer.setMatched(false);
        answer.setQuestion(normalizedQuestion);
        answer.setAnswer("抱歉，知识库中暂时没有找到与你的问题相匹配的答案。你可以换个问法，或尝试以下相关问题：");
        // 基于相似度给出推荐
        List<Map.Entry<KnowledgeQa, Double>> scored = new ArrayList<>();
        for (KnowledgeQa k : all) {
            scored.add(new AbstractMap.SimpleEntry<>(k, score(k, normalizedQuestion)));
        }
        // Sorts by descending score; List.sort is stable, so ties keep id order.
        scored.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
        for (int i = 0; i < Math.min(3, scored.size()); i++) {
            // Because the list is sorted descending, once a zero score appears every later score
            // is zero too, so skipping zeros never drops a better candidate.
            if (scored.get(i).getValue() > 0 && StringUtils.hasText(scored.get(i).getKey().getQuestion())) {
                answer.getRecommends().add(scored.get(i).getKey().getQuestion());
            }
        }
        return answer;
    }

    /**
     * Null becomes an empty string; punctuation and whitespace are removed, then the text is
     * lower-cased with the default locale.
     */
    private String normalize(String s) {
        if (s == null) return "";
        return PUNCT.matcher(s).replaceAll("").toLowerCase();
    }

    @Override
    public IPage<KnowledgeQa> getPage(int pageNum, int pageSize, String keyword, String category) {
        Page<KnowledgeQa> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<KnowledgeQa> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(keyword)) {
            // The three LIKE clauses are grouped in one and(...) so their OR does not escape the
            // category filter added after them.
            wrapper.and(w -> w.like(KnowledgeQa::getQuestion, keyword)
                    .or().like(KnowledgeQa::getAnswer, keyword)
                    .or().like(KnowledgeQa::getKeywords, keyword));
        }
        if (StringUtils.hasText(category)) {
            wrapper.eq(KnowledgeQa::getCategory, category);
        }
        // Most-hit entries first; id breaks ties so page boundaries stay stable.
        wrapper.orderByDesc(KnowledgeQa::getHitCount).orderByAsc(KnowledgeQa::getId);
        return qaMapper.selectPage(page, wrapper);
    }

    @Override
    public KnowledgeQa getById(String id) {
        // A missing row becomes a business error instead of a null result.
        KnowledgeQa qa = qaMapper.selectById(id);
        if (qa == null) throw new BusinessException("知识条目不存在");
        return qa;
    }

    @Override
    public void add(KnowledgeQa qa) {
        // Only question and answer are required; enabled defaults to 1 when the caller leaves it
        // unset.
        if (!StringUtils.hasText(qa.getQuestion()) || !StringUtils.hasText(qa.getAnswer())) {
            throw new BusinessException("问题和答案不能为空");
        }
        if (qa.getEnabled() == null) qa.setEnabled(1);
        qaMapper.insert(qa);
    }

    @Override
    public void update(KnowledgeQa qa) {
        // The existence check runs first so an unknown or absent id raises a business error
        // instead of silently updating nothing.
        if (qa.getId() == null || qaMapper.selectById(qa.getId()) == null) {
            throw new BusinessException("知识条目不存在");
        }
        qaMapper.updateById(qa);
    }

    @Override
    public void delete(String id) {
        // Checked first so deleting an unknown id reports an error.
        if (qaMapper.selectById(id) == null) {
            throw new BusinessException("知识条目不存在");
        }
        qaMapper.deleteById(id);
    }

    /**
     * Seeds the built-in entries only when the table has no rows at all, disabled rows included,
     * and returns how many were inserted (0 when skipped).
     */
    @Override
    public int initDefaultData() {
        // 已有数据则跳过
        if (qaMapper.selectCount(null) > 0) return 0;
        List<KnowledgeQa> list = defaultQas();
        for (KnowledgeQa qa : list) {
            qaMapper.insert(qa);
        }
        return list.size();
    }

    /** 内置的常见 CRM 使用问题知识库。 */
    private List<KnowledgeQa> defaultQas() {
        // Fourteen built-in entries. Keywords are written in lower case (vip, ai, admin) because
        // they are compared against the lower-cased question.
        List<KnowledgeQa> list = new ArrayList<>();
        list.add(qa("如何新增客户？",
                "新增客户的步骤如下：\n1. 进入「客户管理 → 客户列表」页面；\n2. 点击右上角「新增客户」按钮；\n3. 填写客户名称、行业、客户等级、联系电话等信息；\n4. 点击「保存」即可完成新增。",
                "客户", "客户,新增,添加,创建"));

        list.add(qa("如何编辑或删除客户？",
                "在「客户列表」页面，每条客户记录右侧都有操作按钮：\n- 点击「编辑」可修改客户信息；\n- 点击「删除」可移除该客户（逻辑删除，可在回收站恢复）。",
                "客户", "客户,编辑,删除,修改"));

        list.add(qa("客户等级有哪些？",
                "系统内置的客户等级包括：\n- VIP客户：高价值重点客户；\n- 重要客户：需要重点跟进；\n- 普通客户：常规客户；\n- 潜在客户：尚未成交的潜在对象。\n可在「系统管理 → 字典管理」中维护客户等级。",
                "客户", "客户等级,等级,vip,重要,普通,潜在"));

        list.add(qa("如何新增联系人？",
                "新增联系人步骤：\n1. 进入「客户管理 → 联系人管理」；\n2. 点击「新增联系人」；\n3. 选择所属客户、填写姓名、电话、职务、是否为决策人等；\n4. 保存即可。",
                "联系人", "联系人,新增,添加,创建"));

        list.add(qa("如何创建销售线索？",
                "创建销售线索步骤：\n1. 进入「销售管理 → 销售线索」；\n2. 点击「新增线索」；\n3. 填写线索名称、关联客户、销售阶段、预计金额等；\n4. 保存后即可在列表中跟踪。",
                "销售线索", "机会,商机,新增,销售,创建,线索"));

        list.add(qa("如何添加跟进记录？",
                "添加跟进记录步骤：\n1. 进入「销售管理 → 跟进记录」或客户详情页；\n2. 点击「新增跟进」；\n3. 选择关联客户、填写跟进方式、内容、下次跟进时间；\n4. 保存即可。",
                "跟进", "跟进,记录,添加,新增,回访"));

        list.add(qa("如何新增合同？",
                "新增合同步骤：\n1. 进入「合同管理」页面；\n2. 点击「新增合同」；\n3. 选择关联客户、填写合同名称、金额、签订日期、状态等；\n4. 保存即可。",
                "合同", "合同,新增,添加,创建"));

        list.add(qa("如何设置任务提醒？",
                "设置任务提醒步骤：\n1. 进入「任务提醒」页面；\n2. 点击「新增任务」；\n3. 填写任务标题、内容、截止时间和提醒时间；\n4. 保存后系统会在设定时间提醒你。",
                "任务", "任务,提醒,新增,设置,待办"));

        list.add(qa("如何修改自己的密码？",
                "修改密码步骤：\n1. 点击右上角头像，选择「个人中心」；\n2. 切换到「修改密码」；\n3. 输入旧密码和新密码（不少于6位）；\n4. 点击保存，下次登录使用新密码。",
                "账号", "密码,修改密码,改密,账号"));

        list.add(qa("忘记密码怎么办？",
                "如果你忘记密码，请联系系统管理员在「系统管理 → 用户管理」中为你重置密码。",
                "账号", "忘记密码,密码,重置,找回"));

        list.add(qa("系统默认账号和密码是什么？",
                "系统默认管理员账号为 admin，初始密码为 123456。出于安全考虑，请登录后尽快修改密码。",
                "账号", "默认账号,admin,登录,密码"));

        list.add(qa("AI助手如何使用？",
                "使用 AI 助手步骤：\n1. 点击左侧菜单「AI 助手」；\n2. 在输入框中输入你的问题（如：帮我写一条跟进记录）；\n3. 点击发送，AI 会根据上下文给出回答。\n\n注意：AI 助手需要管理员在「系统管理 → 系统设置」中配置有效的 API Key 才能使用。",
                "AI", "ai,助手,人工智能,聊天"));

        list.add(qa("什么是本地智能问答？",
                "右下角的智能问答是基于系统本地知识库的问答功能，不调用外部大模型，所有答案都来自系统内置的知识库内容，可用于快速了解系统功能和使用方法。",
                "智能问答", "智能问答,知识库,问答,帮助"));

        list.add(qa("如何联系系统管理员？",
                "你可以在「系统管理 → 用户管理」中查看管理员账号，或联系公司的 IT 运维人员获取技术支持。",
                "其他", "管理员,联系,支持,帮助"));

        return list;
    }

    /**
     * Seeded entries start enabled with a hit count of 0, so getPage orders them by id until they
     * get hits.
     */
    private KnowledgeQa qa(String question, String answer, String category, String keywords) {
        KnowledgeQa qa = new KnowledgeQa();
        qa.setQuestion(question);
        qa.setAnswer(answer);
        qa.setCategory(category);
        qa.setKeywords(keywords);
        qa.setEnabled(1);
        qa.setHitCount(0);
        return qa;
    }
}
