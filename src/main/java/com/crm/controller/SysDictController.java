/*
 * Maintains dictionary types and their data entries under /system/dict by calling two MyBatis-Plus
 * mappers directly, with no service layer between them. Reads list every type, list all entries of
 * one type, or list only the entries of a type whose status is 1; both entry lists are sorted by
 * sort ascending. Writes insert, update by ID or delete by ID in either table and return no data.
 */
package com.crm.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.common.Result;
import com.crm.entity.SysDictData;
import com.crm.entity.SysDictType;
import com.crm.mapper.SysDictDataMapper;
import com.crm.mapper.SysDictTypeMapper;

import java.util.List;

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
 * 字典维护Controller
 */
@RestController
@RequestMapping("/system/dict")
public class SysDictController {

    private final SysDictTypeMapper dictTypeMapper;
    private final SysDictDataMapper dictDataMapper;

    public SysDictController(SysDictTypeMapper dictTypeMapper, SysDictDataMapper dictDataMapper) {
        this.dictTypeMapper = dictTypeMapper;
        this.dictDataMapper = dictDataMapper;
    }

    /**
     * 字典类型列表
     */
    @GetMapping("/type/list")
    public Result<List<SysDictType>> typeList() {
        // A null wrapper adds no conditions, so every type row is returned.
        return Result.success(dictTypeMapper.selectList(null));
    }

    /**
     * 字典数据列表
     */
    @GetMapping("/data/list")
    public Result<List<SysDictData>> dataList(@RequestParam String dictType) {
        LambdaQueryWrapper<SysDictData> wrapper = new LambdaQueryWrapper<>();
        // Entries are returned whatever their status; dataByType below adds the status filter.
        wrapper.eq(SysDictData::getDictType, dictType)
               .orderByAsc(SysDictData::getSort);
        return Result.success(dictDataMapper.selectList(wrapper));
    }

    /**
     * 按字典类型查询状态为 1 的数据
     */
    @GetMapping("/data/{dictType}")
    public Result<List<SysDictData>> dataByType(@PathVariable String dictType) {
        LambdaQueryWrapper<SysDictData> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysDictData::getDictType, dictType)
               .eq(SysDictData::getStatus, 1)
               .orderByAsc(SysDictData::getSort);
        return Result.success(dictDataMapper.selectList(wrapper));
    }

    @PostMapping("/type")
    public Result<Void> addType(@RequestBody SysDictType dictType) {
        // The body is inserted as received, with no validation here.
        dictTypeMapper.insert(dictType);
        return Result.success();
    }

    @PutMapping("/type")
    public Result<Void> updateType(@RequestBody SysDictType dictType) {
        // The ID in the body selects the row to update.
        dictTypeMapper.updateById(dictType);
        return Result.success();
    }

    @DeleteMapping("/type/{id}")
    public Result<Void> deleteType(@PathVariable String id) {
        // The row count returned by deleteById is ignored, so deleting an ID that does not exist
        // still reports success.
        dictTypeMapper.deleteById(id);
        return Result.success();
    }

    @PostMapping("/data")
    public Result<Void> addData(@RequestBody SysDictData dictData) {
        dictDataMapper.insert(dictData);
        return Result.success();
    }

    @PutMapping("/data")
    public Result<Void> updateData(@RequestBody SysDictData dictData) {
        dictDataMapper.updateById(dictData);
        return Result.success();
    }

    @DeleteMapping("/data/{id}")
    public Result<Void> deleteData(@PathVariable String id) {
        dictDataMapper.deleteById(id);
        return Result.success();
    }
}
