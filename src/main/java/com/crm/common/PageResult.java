/*
 * Wraps one page of rows. records holds that page, total counts all matching rows, and pageNum and
 * pageSize identify which page it is.
 */
package com.crm.common;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 分页结果
 */
@Data
@AllArgsConstructor
public class PageResult<T> {

    private List<T> records;
    private long total;
    private int pageNum;
    private int pageSize;
}
