package com.pelrovan.hudble.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {

    /**
     * Decodes Base64 text and gives the bytes as hex; bad Base64 throws IllegalArgumentException.
     */
    public static String decode64(String content) {
        return bytesToHexString(Base64.decode(content, Base64.NO_WRAP));
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * "main.mm", the minor part padded to two digits: 2 and 5 give "2.05".
     */
    public static String getDeviceVersion(int main, int minor) {
        return main + "." + (minor < 10 ? "0" + minor : String.valueOf(minor));
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] file2byte(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
