/*
 * Turns an account name or email into a repeatable Base64 key with PBKDF2 over HMAC-SHA1, salted
 * with the UTF-8 bytes of the account GUID, so the same pair always gives the same key. The static
 * block sets a fixed domain and account type and creates the singleton INSTANCE. Each checked
 * exception from key derivation is rethrown as an AccountCreationException with one shared
 * user-facing message and the original cause.
 */
package com.solnonia.vtlib.util;

import android.util.Base64;

import com.solnonia.vtlib.exceptions.AccountCreationException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class AccountKeyGenerator {
    private static final String domain;
    private static final String accountType;
    public static final AccountKeyGenerator INSTANCE;

    public final String getDomain() {
        return domain;
    }

    public final String getAccountType() {
        return accountType;
    }

    private AccountKeyGenerator() {
    }

    // Derives a Base64 key from the account name, salted with the account GUID (PBKDF2).
    public final String deriveAccountKey(String accountNameOrEmail, String accountGuid) throws AccountCreationException {
        String encodedKey;
        try {
            // Never runs; keeps the UnsupportedEncodingException handler below valid.
            if (false) {
                throw (UnsupportedEncodingException) null;
            }
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // A null argument throws NullPointerException here or when the salt is built, and no
            // handler below catches it.
            char[] spec = accountNameOrEmail.toCharArray();
            Charset charset = Charset.forName("UTF-8");
            byte[] salt = accountGuid.getBytes(charset);
            // 2000 iterations and a 256-bit length give 32 key bytes, which become a 44-character
            // Base64 string.
            SecretKey secretKey = keyFactory.generateSecret(new PBEKeySpec(spec, salt, 2000, 256));
            // Flag 2 is Base64.NO_WRAP, so the string has no line breaks.
            encodedKey = Base64.encodeToString(secretKey.getEncoded(), 2);
        } catch (NoSuchAlgorithmException e) {
            throw new AccountCreationException("An error has occurred while setting up the account. Contact your service provider.", e);
        } catch (UnsupportedEncodingException e) {
            throw new AccountCreationException("An error has occurred while setting up the account. Contact your service provider.", e);
        } catch (InvalidKeySpecException e) {
            throw new AccountCreationException("An error has occurred while setting up the account. Contact your service provider.", e);
        }

        return encodedKey;
    }

    static {
        domain = "placeholder-accounts.example";
        accountType = ".unidentifiedDriver";
        INSTANCE = new AccountKeyGenerator();
    }
}
