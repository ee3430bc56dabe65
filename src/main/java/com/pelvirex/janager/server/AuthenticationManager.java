/*
 * Issues and checks encrypted session tokens for users. load must run before the other methods. It
 * creates an empty key map and an Encryption built from two random 16-character alphanumeric
 * strings and 16 random bytes, so tokens issued before a reload fail the key lookup. newToken
 * stores a fresh random key for the user and encrypts the name, the key and an expiry one hour
 * ahead. authoriseToken decrypts and parses a token, and accepts it only when its key matches the
 * stored one and the expiry has not passed.
 */
package com.pelvirex.janager.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.pelvirex.janager.Encryption;
import com.pelvirex.janager.LogManager;
import com.pelvirex.janager.user.User;
import com.pelvirex.janager.user.UserManager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class AuthenticationManager {
    private static AuthenticationManager instance = new AuthenticationManager();
    /**
     * One live key per user; issuing a new token replaces the key, so that user's older tokens
     * stop matching.
     */
    private Map<User, String> keys;
    private Encryption encryption;
    private JsonParser parser;
    private SecureRandom random = new SecureRandom();

    public void load() {
        keys = new HashMap<>();
        parser = new JsonParser();
        byte[] bytes = new byte[16];
        try {
            SecureRandom.getInstanceStrong().nextBytes(bytes);
        } catch (NoSuchAlgorithmException e) {
        	LogManager.getInstance().exception("AuthenticationManager", "An error occurs when generating random bytes", e);
        }
        encryption = Encryption.getDefault(
                RandomStringUtils.random(16, 0, 0, true, true, null, random),
                RandomStringUtils.random(16, 0, 0, true, true, null, random),
                bytes);
    }

    public String newToken(User user) {
        if (keys.containsKey(user)) keys.remove(user);
        String key = RandomStringUtils.random(16, 0, 0, true, true, null, random);
        keys.put(user, key);
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("name", user.getName());
        jsonObj.addProperty("key", key);
        // Expiry is absolute epoch milliseconds; 3600000 ms is one hour after issue.
        jsonObj.addProperty("exp", System.currentTimeMillis() + 3600000);
        return encryption.encryptOrNull(jsonObj.toString());
    }

    public AuthResult authoriseToken(String token) {
        AuthResult result = new AuthResult();
        String decrypted = encryption.decryptOrNull(token);
        if (decrypted == null) return result;
        JsonObject jsonObj;
        try {
             jsonObj = parser.parse(decrypted).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            return result;
        }
        String name = jsonObj.get("name").getAsString(),
                key = jsonObj.get("key").getAsString();
        long exp = jsonObj.get("exp").getAsLong();
        // Each of these failures returns code 1 with no user; only an expired token gets code 2.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(key) || exp == 0) return result;
        User user = UserManager.getInstance().getUser(name);
        if (user == null) return result;
        String secret = keys.get(user);
        if (secret == null) return result;
        if (!key.equals(secret)) return result;
        // Expiry is checked last, so code 2 is reported only for a token that passed every other
        // check.
        if (System.currentTimeMillis() >= exp) {
            result.code = 2;
            return result;
        }
        result.code = 0;
        result.user = user;
        return result;
    }

    /**
     * The default code of 1 means rejected, so each early return rejects; code 0 comes with the
     * authenticated user.
     */
    public static class AuthResult {
        public int code = 1;
        public User user;
    }

    public static AuthenticationManager getInstance() {
        return instance;
    }
}
