/*
 * Exposes knowledge-base question answering and upkeep of the question-answer entries under
 * /knowledge, sending every call to the single knowledge service and wrapping what it returns in
 * Result. Asking passes only the question text from the request body. The paging endpoint turns
 * the service's page into a PageResult. Add, update and delete return no data. Init asks the
 * service to load its default entries and returns the number it reports.
 */
package com.crm.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.common.PageResult;
import com.crm.common.Result;
import com.crm.dto.KnowledgeAnswer;
import com.crm.dto.KnowledgeAskRequest;
import com.crm.entity.KnowledgeQa;
import com.crm.service.KnowledgeQaService;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识库问答：提问与知识条目维护
 */
@RestController
@RequestMapping("/knowledge")
public class KnowledgeController {

    private final KnowledgeQaService knowledgeQaService;

    public KnowledgeController(KnowledgeQaService knowledgeQaService) {
        this.knowledgeQaService = knowledgeQaService;
    }

    @PostMapping("/ask")
    public Result<KnowledgeAnswer> ask(@RequestBody KnowledgeAskRequest request) {
        // Only the question field reaches the service; a null or blank question is passed on
        // unchecked.
        return Result.success(knowledgeQaService.ask(request.getQuestion()));
    }

    @GetMapping("/page")
    public Result<PageResult<KnowledgeQa>> page(@RequestParam(defaultValue = "1") int pageNum,
                                                @RequestParam(defaultValue = "10") int pageSize,
                                                @RequestParam(required = false) String keyword,
                                                @RequestParam(required = false) String category) {
        // Pages start at 1 and hold 10 rows unless given; keyword and category may be null, and
        // the service decides how each filter applies.
        IPage<KnowledgeQa> page = knowledgeQaService.getPage(pageNum, pageSize, keyword, category);
        // pageNum and pageSize are echoed from the request rather than read back from the page, so
        // they match what the client asked for even if the service adjusts them.
        return Result.success(new PageResult<>(page.getRecords(), page.getTotal(), pageNum, pageSize));
    }

    @GetMapping("/{id}")
    public Result<KnowledgeQa> getById(@PathVariable String id) {
        return Result.success(knowledgeQaService.getById(id));
    }

    @PostMapping
    public Result<Void> add(@RequestBody KnowledgeQa qa) {
        knowledgeQaService.add(qa);
        return Result.success();
    }

    @PutMapping
    public Result<Void> update(@RequestBody KnowledgeQa qa) {
        knowledgeQaService.update(qa);
        return Result.success();
    }

    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable String id) {
        knowledgeQaService.delete(id);
        return Result.success();
    }

    @PostMapping("/init")
    public Result<Integer> init() {
        // The returned number is whatever the service reports after loading its defaults.
        return Result.success(knowledgeQaService.initDefaultData());
    }
}
