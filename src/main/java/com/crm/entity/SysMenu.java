/*
 * Maps sys_menu: one directory, menu or button node in a permission tree, with a route path, icon,
 * permission string, sort order and visibility. children has no column; it holds sub-nodes when
 * flat rows are assembled into a tree. There is no deleted column, so deletes are physical.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 菜单权限实体
 */
@Data
@TableName("sys_menu")
public class SysMenu {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    /** 上级菜单ID，顶级为 0 */
    private String parentId;
    private String menuName;
    /** 菜单类型：M-目录 C-菜单 F-按钮 */
    private String menuType;
    /** 路由地址 */
    private String path;
    private String icon;
    /** 权限标识，如 crm:customer:add */
    private String perms;
    private Integer sort;
    /** 是否显示：1-显示 0-隐藏 */
    private Integer visible;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    @TableField(exist = false)
    private List<SysMenu> children;
}
