/*
 * Static helpers that count the set bits of an int or test one of its bits.
 */
package common;

public class BitUtil {
    public static int countBits(int value) {
        return Integer.bitCount(value);
    }

    public static boolean isSet(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }
}
