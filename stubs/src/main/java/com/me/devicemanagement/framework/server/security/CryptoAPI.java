/* Stand-in for the host server's crypto API (ApiFactoryProvider.getCryptoAPI()): encrypts short strings with javax.crypto.
 * Type 9 (AES-CBC with SHA-256) is AES-256-CBC plus an HMAC-SHA256 over IV and cipher text, so a changed value is
 * refused on decryption. The server's secret key is 32 random bytes kept in ${server.home}/conf/security/crypto.key,
 * made on first use. */
package com.me.devicemanagement.framework.server.security;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAPI {

    public static final int AES_CBC_SHA256 = 9;

    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private byte[] secret;

    public String encrypt(String plainText, int type) throws GeneralSecurityException, IOException {
        checkType(type);
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey("encryption"), "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] message = new byte[IV_LENGTH + cipherText.length + MAC_LENGTH];
        System.arraycopy(iv, 0, message, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, message, IV_LENGTH, cipherText.length);
        byte[] mac = mac(message, IV_LENGTH + cipherText.length);
        System.arraycopy(mac, 0, message, IV_LENGTH + cipherText.length, MAC_LENGTH);
        return Base64.getEncoder().encodeToString(message);
    }

    public String decrypt(String encryptedText, int type) throws GeneralSecurityException, IOException {
        checkType(type);
        byte[] message = Base64.getDecoder().decode(encryptedText);
        if (message.length < IV_LENGTH + MAC_LENGTH + 16) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }
        int signedLength = message.length - MAC_LENGTH;
        byte[] expectedMac = mac(message, signedLength);
        if (!MessageDigest.isEqual(expectedMac, Arrays.copyOfRange(message, signedLength, message.length))) {
            throw new GeneralSecurityException("Encrypted value failed its integrity check");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey("encryption"), "AES"),
                new IvParameterSpec(message, 0, IV_LENGTH));
        return new String(cipher.doFinal(message, IV_LENGTH, signedLength - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static void checkType(int type) throws GeneralSecurityException {
        if (type != AES_CBC_SHA256) {
            throw new GeneralSecurityException("Unsupported encryption type " + type);
        }
    }

    private byte[] mac(byte[] message, int length) throws GeneralSecurityException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(deriveKey("authentication"), "HmacSHA256"));
        mac.update(message, 0, length);
        return mac.doFinal();
    }

    private byte[] deriveKey(String purpose) throws GeneralSecurityException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(getSecret(), "HmacSHA256"));
        return mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized byte[] getSecret() throws IOException {
        if (secret == null) {
            Path keyFile = Paths.get(SyMUtil.getInstallationDir(), "conf", "security", "crypto.key");
            if (!Files.exists(keyFile)) {
                Files.createDirectories(keyFile.getParent());
                byte[] newSecret = new byte[KEY_LENGTH];
                RANDOM.nextBytes(newSecret);
                try {
                    Files.write(keyFile, newSecret, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                } catch (java.nio.file.FileAlreadyExistsException ignored) {
                    // another process made it first; use that one
                }
            }
            byte[] stored = Files.readAllBytes(keyFile);
            if (stored.length != KEY_LENGTH) {
                throw new IOException("The key file " + keyFile + " is damaged");
            }
            secret = stored;
        }
        return secret;
    }
}
