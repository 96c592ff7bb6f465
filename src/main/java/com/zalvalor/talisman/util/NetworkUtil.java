package com.zalvalor.talisman.util;

import java.util.regex.Pattern;

public class NetworkUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_STANDARD = Pattern.compile("^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final Pattern IPV6_COMPRESSED = Pattern.compile(
            "^(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,5})?)::(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,5})?)$");

    /**
     * WifiInfo gives the IPv4 address with its first byte in the lowest bits; this returns the
     * address bytes in network order, as InetAddress.getByAddress takes them.
     */
    public static byte[] convertToLittleEndian(int ipAddress) {
        return new byte[]{
                (byte) ipAddress,
                (byte) (ipAddress >>> 8),
                (byte) (ipAddress >>> 16),
                (byte) (ipAddress >>> 24)};
    }

    public static boolean isIPv4Address(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    public static boolean isIPv6Address(String address) {
        return address != null
                && (IPV6_STANDARD.matcher(address).matches() || IPV6_COMPRESSED.matcher(address).matches());
    }
}
