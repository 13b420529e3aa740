/*
 * Opportunity data access: BaseMapper CRUD plus a detail lookup by id, a paged search, funnel
 * statistics and duplicate checks returned as column-to-value maps, and a code sequence query. The
 * paged search and the funnel stats take the same dataScope, deptId and userId trio used for data
 * scoping.
 */
package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.entity.CrmOpportunity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * selectMaxCodeSeq keeps only customer_code values made of the prefix followed by digits, casts
 * the digits after the prefix, and returns the largest. With prefix XS, the codes XS0007 and XS12
 * give 12, and no match yields null. The SQL has no deleted-flag condition.
 */
public interface CrmOpportunityMapper extends BaseMapper<CrmOpportunity> {

    /**
     * 查询商机详情
     */
    CrmOpportunity selectOpportunityDetail(@Param("id") String id);

    /**
     * 分页查询商机(支持按关键字、阶段、客户、负责人、放入公海状态、数据权限过滤)
     */
    Page<CrmOpportunity> selectOpportunityPage(
            Page<?> page,
            @Param("keyword") String keyword,
            @Param("stage") String stage,
            @Param("customerId") String customerId,
            @Param("ownerId") String ownerId,
            @Param("released") Integer released,
            @Param("dataScope") Integer dataScope,
            @Param("deptId") String deptId,
            @Param("userId") String userId);

    /**
     * 商机漏斗统计
     */
    List<Map<String, Object>> selectFunnelStats(
            @Param("dataScope") Integer dataScope,
            @Param("deptId") String deptId,
            @Param("userId") String userId,
            @Param("ownerId") String ownerId,
            @Param("startDate") String startDate,
            @Param("endDate") String endDate);

    /**
     * 商机查重(按名称/手机/微信/邮箱)
     */
    List<Map<String, Object>> selectOpportunityDuplicate(
            @Param("name") String name,
            @Param("phone") String phone,
            @Param("wechat") String wechat,
            @Param("email") String email);

    /**
     * 指定前缀下线索编号的最大流水号（含已删除线索，编号不重发）
     */
    @Select("SELECT MAX(CAST(SUBSTRING(customer_code, LENGTH(#{prefix}) + 1) AS UNSIGNED)) FROM crm_opportunity "
            + "WHERE customer_code REGEXP CONCAT('^', #{prefix}, '[0-9]+$')")
    Long selectMaxCodeSeq(@Param("prefix") String prefix);
}
