package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmCustomer;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 客户 Mapper
 */
@Mapper
public interface CrmCustomerMapper extends BaseMapper<CrmCustomer> {

    /**
     * 分页查询客户
     */
    IPage<CrmCustomer> selectCustomerPage(
            IPage<CrmCustomer> page,
            @Param("customerName") String customerName,
            @Param("customerLevel") String customerLevel,
            @Param("status") String status,
            @Param("dealStatus") String dealStatus,
            @Param("ownerId") String ownerId,
            @Param("dataScope") Integer dataScope,
            @Param("deptId") String deptId);

    /**
     * 分页查询公海客户
     */
    IPage<CrmCustomer> selectCustomerPoolPage(
            IPage<CrmCustomer> page,
            @Param("customerName") String customerName,
            @Param("customerLevel") String customerLevel,
            @Param("status") String status);

    /**
     * 客户漏斗统计
     */
    List<Map<String, Object>> selectCustomerFunnelStats(
            @Param("dataScope") Integer dataScope,
            @Param("deptId") String deptId,
            @Param("userId") String userId,
            @Param("ownerId") String ownerId,
            @Param("startDate") String startDate,
            @Param("endDate") String endDate);

    /**
     * 指定前缀下客户编号的最大流水号（含已删除客户，编号不重发）
     */
    @Select("SELECT MAX(CAST(SUBSTRING(customer_code, LENGTH(#{prefix}) + 1) AS UNSIGNED)) FROM crm_customer "
            + "WHERE customer_code REGEXP CONCAT('^', #{prefix}, '[0-9]+$')")
    Long selectMaxCodeSeq(@Param("prefix") String prefix);
}
