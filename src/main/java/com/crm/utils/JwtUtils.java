/*
 * Builds signed HS256 login tokens from a configured secret and a lifetime in hours that defaults
 * to 24.
 */
package com.crm.utils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JWT 工具：HS256 签发登录令牌
 */
@Component
public class JwtUtils {

    private final SecretKey key;
    private final long expireMillis;

    public JwtUtils(@Value("${crm.jwt.secret}") String secret,
                    @Value("${crm.jwt.expire-hours:24}") long expireHours) {
        // The secret's UTF-8 bytes become the HMAC key; jjwt rejects keys shorter than 256 bits,
        // so the secret needs at least 32 bytes.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        // The default 24 hours becomes 86,400,000 milliseconds.
        this.expireMillis = TimeUnit.HOURS.toMillis(expireHours);
    }

    public String generateToken(String userId, String username) {
        Date now = new Date();
        // Each token gets a random UUID id, the user id as subject and the username as a claim,
        // and it expires expireMillis after issue.
        return Jwts.builder()
                .id(UUID.randomUUID().toString())
                .subject(userId)
                .claim("username", username)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + expireMillis))
                .signWith(key, Jwts.SIG.HS256)
                .compact();
    }
}
