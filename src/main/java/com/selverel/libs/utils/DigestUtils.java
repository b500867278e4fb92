package com.selverel.libs.utils;

/** MD5 digests, as lower-case hex (used as cache file names). */
public class DigestUtils {
    public static String digestMD5(String text) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(text);
    }
}
