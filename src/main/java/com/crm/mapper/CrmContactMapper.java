package com.crm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmContact;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 联系人 Mapper
 */
@Mapper
public interface CrmContactMapper extends BaseMapper<CrmContact> {

    /**
     * 分页查询联系人
     */
    IPage<CrmContact> selectContactPage(
            IPage<CrmContact> page,
            @Param("contactName") String contactName,
            @Param("customerId") String customerId);
}
