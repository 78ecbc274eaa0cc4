package com.renvoro.enterprise.network;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

    private static final String ALGORITHM = "DESede";
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Decipher a Triple DES message given as a hexadecimal string, using a 24 characters long key.
     */
    public static String decipher(String inKey, String cipherText) throws Exception {
        if (inKey == null || inKey.length() != 24) {
            throw new Exception("Invalid key length - 24 bytes key needed!");
        }

        SecretKeySpec key = new SecretKeySpec(inKey.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] dataBytes = cipher.doFinal(toByte(cipherText));
        String s = dataBytes.toString();
        byte[] decipheredBytes = cipher.doFinal(toByte(cipherText));
        String decipheredMessage = new String(decipheredBytes);
        return decipheredMessage;
    }


    /**
     * Turn a String of hexadecimal digits into an array of bytes.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i,
                    2 * i + 2), 16).byteValue();
        return result;
    }


    /**
     * Turn an array of bytes into an Hex String (to be displayed)
     */
    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            result.append(HEX.charAt((buf[i] >> 4) & 0x0f)).append(HEX.charAt(buf[i] & 0x0f));
        }
        return result.toString();
    }

}
