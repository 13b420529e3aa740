package com.crm.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.crm.IntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Exercises dictionary types and items through the REST endpoints using one unique type key.
 * /data/list returns every item ordered by sort, while /data/{type} returns only items with status
 * 1 in the same order. The ok helper fails the test on any non-200 envelope, printing the body,
 * and returns its data.
 */
class SysDictControllerTest extends IntegrationTest {

    /**
     * A dedicated type key avoids clashing with seeded dictionaries.
     */
    private static final String TYPE = "h6_test_level";

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper om;

    @Test
    void typesAndDataAddedListedInSortOrder() throws Exception {
        ok(post("/system/dict/type"), Map.of("dictName", "测试等级", "dictType", TYPE));
        // The add response carries no id, so the type is found again by its key.
        String typeId = ourType().get("id").asText();
        ok(put("/system/dict/type"), Map.of("id", typeId, "dictName", "测试等级改"));
        assertEquals("测试等级改", ourType().get("dictName").asText());

        // Items are added in sort order 2, 1, 3 to show the list follows sort, not insertion. 丙
        // starts disabled.
        ok(post("/system/dict/data"), Map.of("dictType", TYPE, "dictLabel", "乙", "dictValue", "b", "sort", 2, "status", 1));
        ok(post("/system/dict/data"), Map.of("dictType", TYPE, "dictLabel", "甲", "dictValue", "a", "sort", 1, "status", 1));
        ok(post("/system/dict/data"), Map.of("dictType", TYPE, "dictLabel", "丙", "dictValue", "c", "sort", 3, "status", 0));
        JsonNode all = ok(get("/system/dict/data/list?dictType=" + TYPE));
        assertEquals(List.of("甲", "乙", "丙"), labels(all));
        // The per-type endpoint leaves out 丙 because its status is 0.
        assertEquals(List.of("甲", "乙"), labels(ok(get("/system/dict/data/" + TYPE))));

        // Updates only the status to enable 丙, then deletes 甲, so the enabled list becomes 乙, 丙.
        ok(put("/system/dict/data"), Map.of("id", all.get(2).get("id").asText(), "status", 1));
        ok(delete("/system/dict/data/" + all.get(0).get("id").asText()));
        assertEquals(List.of("乙", "丙"), labels(ok(get("/system/dict/data/" + TYPE))));

        ok(delete("/system/dict/type/" + typeId));
        assertNull(ourType());
    }

    /**
     * Returns null when the type is absent, which the final assertion uses to confirm deletion.
     */
    private JsonNode ourType() throws Exception {
        for (JsonNode t : ok(get("/system/dict/type/list"))) {
            if (TYPE.equals(t.get("dictType").asText())) return t;
        }
        return null;
    }

    private List<String> labels(JsonNode list) {
        List<String> r = new ArrayList<>();
        list.forEach(d -> r.add(d.get("dictLabel").asText()));
        return r;
    }

    private JsonNode ok(MockHttpServletRequestBuilder req, Object... json) throws Exception {
        if (json.length > 0) req.contentType(MediaType.APPLICATION_JSON).content(om.writeValueAsString(json[0]));
        JsonNode body = om.readTree(mvc.perform(req).andReturn().getResponse().getContentAsString());
        assertEquals(200, body.get("code").asInt(), body.toString());
        return body.get("data");
    }
}
