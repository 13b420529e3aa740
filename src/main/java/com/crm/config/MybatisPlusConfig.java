/*
 * Registers the MyBatis-Plus pagination interceptor for MariaDB SQL. As a MetaObjectHandler, it
 * also fills the audit timestamps that entities mark with FieldFill. On insert, createTime and
 * updateTime get the same instant. On update, only updateTime is refreshed.
 */
package com.crm.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus 配置：分页插件与创建/更新时间自动填充
 */
@Configuration
public class MybatisPlusConfig implements MetaObjectHandler {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Without this inner interceptor, Page arguments passed to mapper queries would not
        // produce LIMIT clauses or total-count queries.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }

    @Override
    public void insertFill(MetaObject metaObject) {
        // Captured once, so both timestamp columns of a new row hold the same value.
        LocalDateTime now = LocalDateTime.now();
        // strictInsertFill writes only when the entity declares the field and its value is still
        // null, so a time set explicitly before insert is kept.
        this.strictInsertFill(metaObject, "createTime", LocalDateTime.class, now);
        this.strictInsertFill(metaObject, "updateTime", LocalDateTime.class, now);
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        // setFieldValByName overwrites updateTime on every update, whatever value the entity
        // already carries.
        this.setFieldValByName("updateTime", LocalDateTime.now(), metaObject);
    }
}
