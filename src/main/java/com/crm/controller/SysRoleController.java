/*
 * Serves REST endpoints for roles, the menu IDs granted to each role, and the whole menu
 * hierarchy. Role rows go through the role mapper, and grants live as role-menu link rows that are
 * cleared by role ID when a role is deleted or its grants are replaced. menuTree loads every menu
 * once, uses isRootNode to pick top-level entries, and has buildTree attach children recursively
 * to those same loaded objects.
 */
package com.crm.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.common.Result;
import com.crm.entity.SysMenu;
import com.crm.entity.SysRole;
import com.crm.entity.SysRoleMenu;
import com.crm.mapper.SysMenuMapper;
import com.crm.mapper.SysRoleMapper;
import com.crm.mapper.SysRoleMenuMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/role")
public class SysRoleController {

    private static final Logger log = LoggerFactory.getLogger(SysRoleController.class);

    private final SysRoleMapper roleMapper;
    private final SysMenuMapper menuMapper;
    private final SysRoleMenuMapper roleMenuMapper;

    public SysRoleController(SysRoleMapper roleMapper, SysMenuMapper menuMapper, SysRoleMenuMapper roleMenuMapper) {
        this.roleMapper = roleMapper;
        this.menuMapper = menuMapper;
        this.roleMenuMapper = roleMenuMapper;
    }

    @GetMapping("/list")
    public Result<List<SysRole>> list() {
        // Roles come back newest first by creation time.
        return Result.success(
                roleMapper.selectList(
                        new LambdaQueryWrapper<SysRole>()
                                .orderByDesc(SysRole::getCreateTime)
                )
        );
    }

    @PostMapping
    public Result<Void> add(@RequestBody SysRole role) {
        roleMapper.insert(role);
        return Result.success();
    }

    @PutMapping
    public Result<Void> update(@RequestBody SysRole role) {
        roleMapper.updateById(role);
        return Result.success();
    }

    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable String id) {
        roleMapper.deleteById(id);
        // Link rows for the deleted role are removed too, so no grants remain under its ID.
        roleMenuMapper.delete(
                new LambdaQueryWrapper<SysRoleMenu>()
                        .eq(SysRoleMenu::getRoleId, id)
        );
        return Result.success();
    }

    @GetMapping("/{roleId}/menus")
    public Result<List<String>> getRoleMenus(@PathVariable String roleId) {
        List<SysRoleMenu> list = roleMenuMapper.selectList(
                new LambdaQueryWrapper<SysRoleMenu>()
                        .eq(SysRoleMenu::getRoleId, roleId)
        );
        // Only the menu IDs are returned, in whatever order the link query yields them.
        List<String> menuIds = list.stream()
                .map(SysRoleMenu::getMenuId)
                .toList();
        return Result.success(menuIds);
    }

    @PostMapping("/{roleId}/menus")
    @Transactional
    public Result<Void> saveRoleMenus(@PathVariable String roleId,
                                      @RequestBody Map<String, List<String>> body) {
        // A body without a "menuIds" key is treated as an empty list, so posting an empty object
        // removes every grant for the role.
        List<String> menuIds = body.get("menuIds");
        if (menuIds == null) {
            menuIds = new ArrayList<>();
        }

        // Existing grants are deleted before the new ones are inserted, giving replace-all
        // semantics. @Transactional makes the delete and the inserts one unit, so a runtime
        // exception during an insert rolls the delete back.
        roleMenuMapper.delete(
                new LambdaQueryWrapper<SysRoleMenu>()
                        .eq(SysRoleMenu::getRoleId, roleId)
        );

        if (!menuIds.isEmpty()) {
            List<SysRoleMenu> roleMenus = menuIds.stream().map(menuId -> {
                SysRoleMenu roleMenu = new SysRoleMenu();
                roleMenu.setRoleId(roleId);
                roleMenu.setMenuId(menuId);
                return roleMenu;
            }).toList();

            for (SysRoleMenu rm : roleMenus) {
                roleMenuMapper.insert(rm);
            }
        }

        return Result.success();
    }

    @GetMapping("/menu-tree")
    public Result<List<SysMenu>> menuTree() {
        List<SysMenu> all = menuMapper.selectList(
                new LambdaQueryWrapper<SysMenu>()
                        .orderByAsc(SysMenu::getSort)
        );

        log.info("menuTree: loaded {} records from sys_menu", all.size());

        if (all.isEmpty()) {
            log.warn("sys_menu 表暂无数据，请先执行数据库初始化脚本 db/init.sql");
            return Result.success(Collections.emptyList());
        }

        // These IDs let isRootNode treat a menu whose parent ID matches no loaded menu as a root,
        // so it still appears in the tree.
        Set<String> allIds = all.stream().map(SysMenu::getId).collect(Collectors.toSet());
        List<SysMenu> roots = new ArrayList<>();

        for (SysMenu m : all) {
            if (isRootNode(m, allIds)) {
                // Each root starts with an empty visited set, so a node may appear under several
                // roots if the data links it there.
                m.setChildren(buildTree(all, m.getId(), new HashSet<>()));
                roots.add(m);
            }
        }

        log.info("menuTree: built {} root nodes, ids={}", roots.size(),
                roots.stream().map(SysMenu::getId).toList());

        return Result.success(roots);
    }

    private List<SysMenu> buildTree(List<SysMenu> all, String parentId, Set<String> visited) {
        // visited.add returns false when this parent ID is already on the current path, which
        // stops recursion that would otherwise loop forever. A null parent yields no children
        // without a warning.
        if (parentId == null || !visited.add(parentId)) {
            if (parentId != null) {
                log.warn("menuTree cycle detected at parentId={}", parentId);
            }
            return Collections.emptyList();
        }

        List<SysMenu> children = new ArrayList<>();
        for (SysMenu m : all) {
            if (parentId.equals(m.getParentId())) {
                // Each child gets its own copy of the path, so only ancestors count as visited,
                // never siblings. Children keep the sort order of the loaded list.
                m.setChildren(buildTree(all, m.getId(), new HashSet<>(visited)));
                children.add(m);
            }
        }
        return children;
    }

    private boolean isRootNode(SysMenu menu, Set<String> allIds) {
        String pid = menu.getParentId();
        if (pid == null) return true;
        String p = pid.trim();
        // A parent ID of null, blank, or "0" after trimming marks a root. For example, " 0 " trims
        // to "0" and counts as a root.
        return p.isEmpty() || "0".equals(p) || !allIds.contains(p);
    }
}
