/*
 * Tests the knowledge-base endpoints in a fixed @Order sequence. The first test seeds the default
 * entries and walks add, page, edit and delete. The second relies on a seeded entry for the ask
 * endpoint. The call helper returns the raw envelope without checking its code, so error messages
 * can be asserted directly.
 */
package com.crm.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.crm.IntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KnowledgeControllerTest extends IntegrationTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper om;

    @Test
    @Order(1)
    void initAddEditPageDelete() throws Exception {
        // The first init reports 14 entries added and the second reports 0, so seeding does not
        // duplicate.
        assertEquals("14 0", call(post("/knowledge/init")).get("data") + " " + call(post("/knowledge/init")).get("data"));
        call(post("/knowledge"), Map.of("question", "如何导出客户报表？", "answer", "点导出", "category", "知识测试", "keywords", "导出"));
        // A dedicated category isolates the new entry from the seeded ones, so total must be
        // exactly 1.
        JsonNode page = call(get("/knowledge/page?category=知识测试")).get("data");
        assertEquals(1, page.get("total").asInt());
        String id = page.get("records").get(0).get("id").asText();
        assertEquals(1, call(get("/knowledge/page?keyword=导出客户报表")).get("data").get("total").asInt());

        // Sends only id and answer; the next assertion shows the question is left unchanged.
        call(put("/knowledge"), Map.of("id", id, "answer", "在客户列表点导出"));
        JsonNode qa = call(get("/knowledge/" + id)).get("data");
        assertEquals("如何导出客户报表？在客户列表点导出", qa.get("question").asText() + qa.get("answer").asText());

        call(delete("/knowledge/" + id));
        // Reading a deleted id returns an error message rather than empty data.
        assertEquals("知识条目不存在", call(get("/knowledge/" + id)).get("message").asText());
        // A whitespace-only question counts as empty and is rejected.
        assertEquals("问题和答案不能为空", call(post("/knowledge"), Map.of("question", " ", "answer", "x")).get("message").asText());
    }

    @Test
    @Order(2)
    void askMatchesCountsHitsAndRecommends() throws Exception {
        // Seeds again so the entry exists even if this test runs alone; an already-seeded table
        // adds nothing.
        call(post("/knowledge/init"));
        String id = call(get("/knowledge/page?keyword=如何新增合同")).get("data").get("records").get(0).get("id").asText();
        int hits = call(get("/knowledge/" + id)).get("data").get("hitCount").asInt();

        // A reworded question must still match, with a score of at least 18.
        JsonNode a = call(post("/knowledge/ask"), Map.of("question", "合同怎么新增")).get("data");
        assertTrue(a.get("matched").asBoolean() && a.get("score").asDouble() >= 18);
        assertEquals("合同", a.get("category").asText());
        assertTrue(a.get("answer").asText().startsWith("新增合同步骤"));
        // A successful match raises the matched entry's hitCount by exactly 1.
        assertEquals(hits + 1, call(get("/knowledge/" + id)).get("data").get("hitCount").asInt());

        JsonNode none = call(post("/knowledge/ask"), Map.of("question", "今天天气怎么样")).get("data");
        // With no match the response still carries recommendations.
        assertFalse(none.get("matched").asBoolean());
        assertFalse(none.get("recommends").isEmpty());

        JsonNode empty = call(post("/knowledge/ask"), Map.of("question", ""));
        // The envelope code is printed by JsonNode.toString, giving "500".
        assertEquals("500 请输入问题", empty.get("code") + " " + empty.get("message").asText());
    }

    /**
     * The optional first extra argument is serialized as the JSON request body.
     */
    private JsonNode call(MockHttpServletRequestBuilder req, Object... json) throws Exception {
        if (json.length > 0) req.contentType(MediaType.APPLICATION_JSON).content(om.writeValueAsString(json[0]));
        return om.readTree(mvc.perform(req).andReturn().getResponse().getContentAsString());
    }
}
