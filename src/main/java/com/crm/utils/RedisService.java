/*
 * Wraps StringRedisTemplate for plain keys and string sets. Values are converted to JSON with the
 * shared ObjectMapper on write and back to a requested type on read, and serialization or parsing
 * failures surface as IllegalStateException.
 */
package com.crm.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 操作封装：值以 JSON 存储
 */
@Component
public class RedisService {

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public RedisService(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * Values are JSON-encoded, so the String value abc is stored with its quotes as "abc", and the
     * raw get returns it quotes included.
     */
    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, toJson(value));
    }

    public void set(String key, Object value, long timeout, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, toJson(value), timeout, unit);
    }

    /** 读取原始字符串 */
    public String get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    /** 读取 JSON 并转换为指定类型 */
    public <T> T get(String key, Class<T> type) {
        // A missing key returns null without parsing; stored text that is not valid JSON for the
        // type throws, with the key in the message.
        String json = get(key);
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalStateException("Redis 缓存数据解析失败: " + key, e);
        }
    }

    public Boolean delete(String key) {
        return redisTemplate.delete(key);
    }

    public Boolean hasKey(String key) {
        return redisTemplate.hasKey(key);
    }

    public Boolean expire(String key, long timeout, TimeUnit unit) {
        return redisTemplate.expire(key, timeout, unit);
    }

    /**
     * Set members are stored as given, without JSON encoding, unlike values written by set.
     */
    public Long sAdd(String key, String... values) {
        return redisTemplate.opsForSet().add(key, values);
    }

    public Set<String> sMembers(String key) {
        return redisTemplate.opsForSet().members(key);
    }

    public Long sRemove(String key, Object... values) {
        return redisTemplate.opsForSet().remove(key, values);
    }

    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("Redis 缓存数据序列化失败", e);
        }
    }
}
