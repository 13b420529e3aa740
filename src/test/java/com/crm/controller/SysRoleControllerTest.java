/*
 * Tests role CRUD, role-to-menu assignment and the menu tree through the REST endpoints. The ok
 * helper fails the test on any non-200 envelope and returns the data node, and the other helpers
 * search or flatten the returned JSON arrays.
 */
package com.crm.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.crm.IntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class SysRoleControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper om;

    @Test
    void roleAddEditMenusDelete() throws Exception {
        // The add response carries no id, so the new role is found by its roleKey.
        ok(post("/system/role"), Map.of("roleName", "H8测试角色", "roleKey", "h8_test", "dataScope", 3));
        JsonNode list = ok(get("/system/role/list"));
        String id = null;
        for (JsonNode r : list) {
            if ("h8_test".equals(r.get("roleKey").asText())) id = r.get("id").asText();
        }
        // The list is ordered newest first, so the new role comes before role "1".
        assertTrue(ids(list).indexOf(id) < ids(list).indexOf("1"), "newest first");

        // The partial update changes only the name; roleKey stays as it was.
        ok(put("/system/role"), Map.of("id", id, "roleName", "H8测试角色改"));
        JsonNode role = find(ok(get("/system/role/list")), id);
        assertEquals("H8测试角色改", role.get("roleName").asText());
        assertEquals("h8_test", role.get("roleKey").asText());

        // Assigning menus replaces the previous set rather than adding to it: {1,2,5} becomes {3}.
        ok(post("/system/role/" + id + "/menus"), Map.of("menuIds", List.of("1", "2", "5")));
        assertEquals(Set.of("1", "2", "5"), menus(id));
        ok(post("/system/role/" + id + "/menus"), Map.of("menuIds", List.of("3")));
        assertEquals(Set.of("3"), menus(id));
        String url = "/system/role/" + id + "/menus";
        // Expects an Exception out of MockMvc for a 65-character menu id. A failed assertEquals
        // inside ok throws an Error, which this assertThrows would not accept.
        assertThrows(Exception.class, () -> ok(post(url), Map.of("menuIds", List.of("1", "m".repeat(65)))));
        // The rejected call must leave the set as {3}: neither the valid "1" was added nor "3"
        // removed.
        assertEquals(Set.of("3"), menus(id));

        ok(delete("/system/role/" + id));
        assertNull(find(ok(get("/system/role/list")), id));
        // Deleting a role also removes its menu links.
        assertEquals(Set.of(), menus(id));
    }

    @Test
    void menuTreeNestsChildrenUnderParents() throws Exception {
        JsonNode tree = ok(get("/system/role/menu-tree"));
        JsonNode crm = find(tree, "1");
        assertNull(find(tree, "2"));
        JsonNode customer = find(crm.get("children"), "2");
        assertNotNull(find(crm.get("children"), "4"));
        assertEquals(List.of("5", "6"), ids(customer.get("children")));
    }

    /**
     * Searches only the given level, not nested children, and returns null when no node matches.
     */
    private JsonNode find(JsonNode list, String id) {
        for (JsonNode m : list) {
            if (id.equals(m.get("id").asText())) return m;
        }
        return null;
    }

    private List<String> ids(JsonNode list) {
        List<String> r = new ArrayList<>();
        list.forEach(n -> r.add(n.get("id").asText()));
        return r;
    }

    /**
     * Uses a Set so the assertions ignore the order of the returned menu ids.
     */
    private Set<String> menus(String roleId) throws Exception {
        Set<String> r = new HashSet<>();
        ok(get("/system/role/" + roleId + "/menus")).forEach(n -> r.add(n.asText()));
        return r;
    }

    private JsonNode ok(MockHttpServletRequestBuilder req, Object... json) throws Exception {
        if (json.length > 0) req.contentType(MediaType.APPLICATION_JSON).content(om.writeValueAsString(json[0]));
        JsonNode body = om.readTree(mvc.perform(req).andReturn().getResponse().getContentAsString());
        assertEquals(200, body.get("code").asInt(), body.toString());
        return body.get("data");
    }
}
