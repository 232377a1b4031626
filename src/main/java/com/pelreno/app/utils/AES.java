/*
 * Decrypts a message that is Base64 encoded twice. The outer layer is decoded to text, that text
 * is decoded again to get the ciphertext, and the ciphertext is decrypted with AES in CBC mode
 * using a 16-byte key and the IV below. Any failure returns null instead of throwing.
 */
package com.pelreno.app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
    /**
     * Every Decrypt call uses this same IV. CBC needs exactly 16 IV bytes, which is the AES block
     * size.
     */
    private static byte[] iv = {
            0x55, 0x7a, 0x35, 0x38,
            0x38, 0x72, 0x6b, 0x36,
            0x4f, 0x42, 0x73, 0x38,
            0x4d, 0x61, 0x74, 0x72
    };


    //解密数据
    public static String Decrypt(String message, byte[] byte_key) throws Exception
    {
        try
        {
            if (byte_key == null)
            {
                System.out.print("Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (byte_key.length != 16)
            {
                System.out.print("Key长度不是16位");
                return null;
            }
            String realInfo = new String(Base64.decode(message, Base64.DEFAULT));
            SecretKeySpec deskey = new SecretKeySpec(byte_key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");// 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, deskey, new IvParameterSpec(iv));// 初始化
            // NoPadding means the decoded ciphertext must be a whole number of 16-byte blocks, or
            // doFinal throws and the catch returns null.
            byte[] result = cipher.doFinal(Base64.decode(realInfo.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            String newString = new String(result, StandardCharsets.UTF_8);
            return newString;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
