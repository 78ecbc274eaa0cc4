/*
 * Turns byte arrays and packed ints into text and re-encodes URLs piece by piece. encodeUrl parses
 * with java.net.URL, rebuilds the scheme, host and explicit port, then hands the path and query to
 * encodeUrlPath and encodeUrlQuery, which percent-encode each segment, key and value as UTF-8 with
 * spaces written as %20. Any parse or encoding failure is logged and the caller gets the input
 * string back unchanged.
 */
package com.renvoro.enterprise.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StringUtility {
    private static Logger logger = Logger.getLogger(StringUtility.class);
    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    private static final String[] HEXCHARS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    public static String toMacAddress(byte[] in) {
        StringBuffer sbuf = new StringBuffer(in.length * 2);
        for (int i = 0; i < in.length; i++) {
            // Masking before the unsigned shift keeps negative bytes in range; byte 0xA3 gives
            // nibbles 10 and 3, so "a3", and bytes are joined with no separator, so {0x00, 0x1B}
            // gives "001b".
            int value = (in[i] & 0xf0) >>> 4;
            sbuf.append(HEXCHARS[value]);
            sbuf.append(HEXCHARS[in[i] & 0x0f]);
        }
        return sbuf.toString();
    }

    public static String toString(byte[] bytes) {
        StringBuffer sbuf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is cast straight to a char with no charset decoding, so negative bytes
            // sign-extend to chars from 0xFF80 upward.
            sbuf.append((char) bytes[i]);
        }
        return sbuf.toString();
    }

    public static String getIpFromInt(int ip) {
        String ipAddress = "";
        ipAddress += (ip & 0xFF) + ".";
        ipAddress += ((ip >> 8) & 0xFF) + ".";
        ipAddress += ((ip >> 16) & 0xFF) + ".";
        ipAddress += ((ip >> 24) & 0xFF);
        return ipAddress;
    }

    public static String encodeUrl(String urlString){
        try {
            // An input without a known protocol throws here and falls through to returning the
            // original string.
            URL url = new URL(urlString);
            StringBuffer encodedUrl = new StringBuffer();
            if(url.getProtocol() == null) {
                encodedUrl.append("https://");
            } else {
                encodedUrl.append(url.getProtocol()).append("://");
            }

            if(url.getHost() == null) {
                encodedUrl.append("localHost");
            } else {
                encodedUrl.append(url.getHost());
            }
            // getPort is -1 when no port was written, so default ports are not added; user info
            // and fragment are never appended.
            if(url.getPort() != -1) {
                encodedUrl.append(":").append(url.getPort());
            }

            encodedUrl.append(encodeUrlPath(url.getPath()));
            String query = url.getQuery();
            if (query != null && !query.trim().isEmpty()){
                encodedUrl.append("?").append(encodeUrlQuery(query));
            }

            return encodedUrl.toString();
        } catch (Exception e) {
            logger.error("URL parsing exception " + e.getMessage());
        }
        return urlString;
    }

    private static String encodeUrlPath(String path) {
        try {
            StringBuffer encodedPath = new StringBuffer();
            // Splitting drops empty segments, so "/a//my docs/" becomes "/a/my%20docs" and an
            // empty path becomes "".
            String[] subPaths = path.split("/");
            if(subPaths != null) {
                for (String subPath : subPaths) {
                    if (subPath != null && !subPath.isEmpty()) {
                        encodedPath.append("/").append(URLEncoder.encode(subPath, StandardCharsets.UTF_8.name()).replace("+", "%20"));
                    }
                }
            }
            return encodedPath.toString();
        } catch (UnsupportedEncodingException e) {
            logger.error("URL encode exception " + e.getMessage());
        }
        return path;
    }

    private static String encodeUrlQuery(String query) {
        try {
            StringBuilder encodedQuery = new StringBuilder();
            String paramterSeperator = "=";
            String[] queryElements = query.split("&");
            for(int count = 0 ; count < queryElements.length ; count++){
                // Only the first "=" separates key from value and elements with no "=" are
                // dropped, so "q=a b&flag&x=1=2" becomes "q=a%20b&x=1%3D2".
                int keyIndex = queryElements[count].indexOf(paramterSeperator);
                if(keyIndex != -1) {
                    // The "&" is written only between kept pairs, so dropped elements leave no
                    // stray separators.
                    if (encodedQuery.length() > 0) {
                        encodedQuery.append("&");
                    }
                    encodedQuery.append(URLEncoder.encode(queryElements[count].substring(0, keyIndex), StandardCharsets.UTF_8.name()).replace("+", "%20"));
                    encodedQuery.append(paramterSeperator).append(URLEncoder.encode(queryElements[count].substring(keyIndex + 1), StandardCharsets.UTF_8.name()).replace("+", "%20"));
                }
            }
            return encodedQuery.toString();
        } catch (UnsupportedEncodingException e) {
            logger.error("URL encode exception " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unable to parse URL " + e.getMessage());
        }
        return query;
    }
}
