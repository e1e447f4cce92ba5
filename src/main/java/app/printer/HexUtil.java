/*
 * Converts between byte arrays and hexadecimal text. toHex writes two uppercase digits per byte,
 * high nibble first, and fromHex parses upper- or lowercase digits back into bytes.
 */
package app.printer;

/**
 * Utility methods for Hex conversions.
 *
 */
public class HexUtil {

    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }


    public static String toHex(byte[] data, int offset, int length) {
        // Capacity is exact because each byte yields two characters; offset and length are not
        // checked here, so a range past the array end throws ArrayIndexOutOfBoundsException inside
        // the loop.
        StringBuffer hex = new StringBuffer(length * 2);
        int last = length + offset;
        for (int i = offset; i < last; i++) {
            appendHexByte(data[i], hex);
        }
        return hex.toString();
    }

    private static void appendHexByte(byte data, StringBuffer hex) {
        // The byte is sign-extended to int, but masking with 0xF0 first keeps the index in 0..15;
        // for example -1 gives 0xF0 >> 4 = 15, so "FF".
        char char1 = hexDigits[(data & 0xF0) >> 4];
        char char2 = hexDigits[data & 0x0F];
        hex.append(char1);
        hex.append(char2);
    }

    public static int lastDigit;


    public static byte[] fromHex(String hex) {
        int hexDigitReceived = hex.length();
        byte data[] = new byte[(hexDigitReceived + 1) / 2];
        // For an odd length the first digit is taken as a lone low nibble, so "ABC" yields {0x0A,
        // 0xBC}; an empty string yields an empty array.
        int nextDigitLocation = hexDigitReceived % 2 == 1 ? 0 : 1;
        byte nextValue = 0x00;
        int arrayIndex = 0;
        for (int i = 0; i < hex.length(); i++) {
            int nextDigit = hex.charAt(i);
            if (nextDigit >= '0' && nextDigit <= '9') {
                nextDigit -= '0';
            } else if (nextDigit >= 'A' && nextDigit <= 'F') {
                nextDigit -= 'A';
                nextDigit += 10;
            } else if (nextDigit >= 'a' && nextDigit <= 'f') {
                nextDigit -= 'a';
                nextDigit += 10;
            } else {
                throw new NumberFormatException("Invalid hex digit '" + (char) nextDigit + "'.");
            }
            int lastDigit = nextDigit;
            if (nextDigitLocation != 0) {
                nextValue = (byte) (lastDigit << 4);
            } else {
                nextValue += (byte) lastDigit;
                data[arrayIndex] = nextValue;
                arrayIndex++;
            }
            nextDigitLocation = (nextDigitLocation == 0) ? 1 : 0;
        }
        return data;
    }
}
