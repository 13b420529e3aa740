package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmContract;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 合同 Mapper
 */
@Mapper
public interface CrmContractMapper extends BaseMapper<CrmContract> {

    /**
     * 分页查询合同
     */
    IPage<CrmContract> selectContractPage(IPage<CrmContract> page,
                                          @Param("contractName") String contractName,
                                          @Param("status") String status,
                                          @Param("customerId") String customerId,
                                          @Param("customerName") String customerName,
                                          @Param("dataScope") Integer dataScope,
                                          @Param("deptId") String deptId);
}
