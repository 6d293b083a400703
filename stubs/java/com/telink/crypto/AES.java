package com.telink.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the Telink mesh crypto library, which isn't served. Written from its callers in
 * com.melmelio.core.impl.Protocol alone: an AES-128 based authenticated encryption of a 20-byte
 * mesh packet under the session key and an 8-byte nonce, keeping the packet at 20 bytes.
 *
 * Layouts (bytes of the 20-byte packet):
 * - encryptCmd, app to device: 0-2 sequence number in clear (the receiver rebuilds the nonce from
 *   them), 3-4 the MAC in place of the source address (always 00 00 in a command), 5-19 encrypted.
 *   Undone by "clear 0-2, MAC 3-4, encrypted 5-19" on the device, which gets 00 00 back as source.
 * - decryptCmd, device to app: 0-4 sequence number and source address in clear (the app builds the
 *   nonce from them), 5-6 the MAC in place of the destination address, 7-19 encrypted. The result
 *   has the destination zeroed. The device makes this form with "clear 0-4, MAC 5-6, encrypted
 *   7-19".
 * With K = AES-128 (ECB, no padding) under the key: the keystream is K(01 | nonce | 0...0) and is
 * XORed over the encrypted bytes; the MAC is the first 2 bytes of K(K(02 | nonce | n | 0...0) XOR
 * P), where P is the n plain bytes zero-padded to 16.
 */
public class AES {

    /**
     * Encrypts an app to device command; returns null if AES is unavailable.
     */
    public static byte[] encryptCmd(byte[] plain20, byte[] nonce8, byte[] sessionKey16) {
        byte[] payload = Arrays.copyOfRange(plain20, 5, plain20.length);
        byte[] keystream = block(sessionKey16, 0x01, nonce8, 0);
        byte[] mac = mac(sessionKey16, nonce8, payload);
        if (keystream == null || mac == null) {
            return null;
        }

        byte[] result = plain20.clone();
        result[3] = mac[0];
        result[4] = mac[1];
        for (int i = 0; i < payload.length; i++) {
            result[5 + i] = (byte) (payload[i] ^ keystream[i]);
        }
        return result;
    }

    /**
     * Decrypts a device to app packet; returns null if its MAC does not check out.
     */
    public static byte[] decryptCmd(byte[] data20, byte[] nonce8, byte[] key16) {
        byte[] keystream = block(key16, 0x01, nonce8, 0);
        if (keystream == null) {
            return null;
        }

        byte[] result = data20.clone();
        result[5] = 0;
        result[6] = 0;
        for (int i = 7; i < data20.length; i++) {
            result[i] = (byte) (data20[i] ^ keystream[i - 7]);
        }

        byte[] mac = mac(key16, nonce8, Arrays.copyOfRange(result, 7, result.length));
        if (mac == null || mac[0] != data20[5] || mac[1] != data20[6]) {
            return null;
        }
        return result;
    }

    /**
     * K(flag | nonce | length | 0...0).
     */
    private static byte[] block(byte[] key, int flag, byte[] nonce, int length) {
        byte[] block = new byte[16];
        block[0] = (byte) flag;
        System.arraycopy(nonce, 0, block, 1, nonce.length);
        block[9] = (byte) length;
        return aes(key, block);
    }

    /**
     * Two-block CBC-MAC over the nonce block and the plain bytes (at most 16), cut to 2 bytes.
     */
    private static byte[] mac(byte[] key, byte[] nonce, byte[] plain) {
        byte[] x = block(key, 0x02, nonce, plain.length);
        if (x == null) {
            return null;
        }
        for (int i = 0; i < plain.length; i++) {
            x[i] ^= plain[i];
        }
        return aes(key, x);
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }
}
