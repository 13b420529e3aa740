/*
 * Maps one role-to-menu link row in sys_role_menu, pairing a role id with a menu id under its own
 * generated string key.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 角色-菜单关联实体
 */
@Data
@TableName("sys_role_menu")
public class SysRoleMenu {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String roleId;
    private String menuId;
}
