package com.pelvirex.janager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding, its key derived from a key and salt by PBKDF2. Each cipher
 * text carries an HMAC, so that text this cipher did not make decrypts to null. The output is
 * URL-safe Base64 without padding, safe as a cookie value as it stands.
 */
public class Encryption
{
    private SecretKeySpec aesKey;
    private SecretKeySpec macKey;
    private IvParameterSpec iv;

    private Encryption(byte[] keys, byte[] iv)
    {
        this.aesKey = new SecretKeySpec(keys, 0, 16, "AES");
        this.macKey = new SecretKeySpec(keys, 16, 32, "HmacSHA256");
        this.iv = new IvParameterSpec(iv);
    }

    public static Encryption getDefault(String key, String salt, byte[] iv)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] keys = factory.generateSecret(new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 65536, 384)).getEncoded();
            return new Encryption(keys, iv);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("AES or PBKDF2 is not available", e);
        }
    }

    public String encryptOrNull(String text)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] token = Arrays.copyOf(encrypted, encrypted.length + 32);
            System.arraycopy(mac(encrypted), 0, token, encrypted.length, 32);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            return null;
        }
    }

    public String decryptOrNull(String text)
    {
        try
        {
            byte[] token = Base64.getUrlDecoder().decode(text);
            // A changed last character can leave the decoded bytes as they were; such text is not
            // what this cipher wrote.
            if (token.length <= 32 || !Base64.getUrlEncoder().withoutPadding().encodeToString(token).equals(text))
                return null;

            byte[] encrypted = Arrays.copyOf(token, token.length - 32);
            if (!MessageDigest.isEqual(mac(encrypted), Arrays.copyOfRange(token, encrypted.length, token.length)))
                return null;

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            return null;
        }
    }

    private byte[] mac(byte[] data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        return mac.doFinal(data);
    }
}
