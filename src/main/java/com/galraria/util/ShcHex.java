/*
 * Static helpers that convert bytes to and from lowercase hex text and convert short, int and long
 * values to and from little-endian byte arrays.
 */
package com.galraria.util;

public class ShcHex {
    public static String hexstr(byte a_data[])
    {
        StringBuffer result = new StringBuffer();
        String chset = "0123456789abcdef";

        for (int i = 0; i < a_data.length; ++i)
        {
            // Masking removes the sign, so byte -1 becomes 255 and prints as "ff".
            int pos = a_data[i] & 0xFF;
            // High nibble first, e.g. 0xA5 yields "a" then "5".
            result.append(chset.charAt(pos >>> 4));
            result.append(chset.charAt(pos & 0xF));
        }
        return result.toString();
    }

    public static byte[] hex2bin(String a_hex)
    {
        if (0 != a_hex.length()%2)
        {
            // Odd-length input yields null rather than an exception.
            return null;
        }
        byte result[] = new byte[a_hex.length()/2];
        for (int i=0,j=0;i<a_hex.length();i+=2,j++)
        {
            result[j] = hex2byte(a_hex.charAt(i), a_hex.charAt(i+1));
        }

        return result;
    }

    public static boolean ishex(char ch)
    {
        return (ch >= '0' && ch <= '9') ||
                (ch >= 'a' && ch <= 'f') ||
                (ch >= 'A' && ch <= 'F');
    }

    public static byte[] longToByte(long x) {
        byte[] buffer = new byte[8];

        for (int i = 0; i < buffer.length; i++){
            // Least significant byte first, e.g. 0x0102 yields {02, 01, 0, 0, 0, 0, 0, 0}; all
            // eight bytes are taken, so sign bits shifted in by >> are never stored.
            buffer[i] = new Long(x&0xff).byteValue();    // mask   和0xff相与后就变成一个 <=255的整形
            x = x >> 8;    // 右移8位
        }
        return buffer;
    }
    public static long byteToLong(byte[] buffer) {
        // Each byte is widened to long before shifting because a shift of an int is taken modulo
        // 32, which would fold bytes 4–7 onto the low bytes.
        return (buffer[0]&0xff) |
                (((long)buffer[1]&0xff)<<8) |
                (((long)buffer[2]&0xff)<<16) |
                (((long)buffer[3]&0xff)<<24) |
                (((long)buffer[4]&0xff)<<32) |
                (((long)buffer[5]&0xff)<<40) |
                (((long)buffer[6]&0xff)<<48) |
                (((long)buffer[7]&0xff)<<56);
    }

    public static byte[] intToByte(int val) {
        byte[] buffer = new byte[4];
        for(int i=0;i<buffer.length;i++){
            // E.g. 258 yields {02, 01, 00, 00}.
            buffer[i] = new Integer(val&0xff).byteValue();
            val = val >> 8;
        }
        return buffer;
    }

    public static int byteToInt(byte[] buf) {
        // The masks stop sign extension; without them byte 0xFF would become -1 and set every
        // higher bit.
        return (buf[0]&0xff) |
                ((buf[1]&0xff)<<8) |
                ((buf[2]&0xff)<<16) |
                ((buf[3]&0xff)<<24);
    }

    public static byte[] shortToByte(short a_val)
    {
        // The short is sign-extended, e.g. -2 yields {fe, ff}.
        int temp =a_val;
        byte buffer[] = new byte[2];

        for (int i=0;i<buffer.length;i++)
        {
            buffer[i] = new Integer(temp&0xff).byteValue();
            temp = temp >> 8;
        }

        return buffer;
    }

    public static short byteToShort(byte buf[]) {
        short temp = (short) (buf[0] & 0xff);
        // The cast keeps the low 16 bits, so {fe, ff} returns -2.
        temp = (short) (temp | ((buf[1]&0xff)<<8));
        return temp;
    }


    public static byte hex2byte(char high, char low)
    {
        char highDigit;
        char lowDigit;
        int digit;
        // Letters map by subtracting 55 for upper case or 87 for lower case, so 'A' and 'a' both
        // give 10; any character that is not a digit or letter makes the whole byte 0.
        if (high >= '0' && high <= '9')
            digit = high - '0';
        else if (high >= 'A' && high <= 'Z')
            digit = high - 55;
        else if (high >= 'a' && high <= 'z')
            digit = high - 87;
        else
            return 0;
        highDigit = (char)digit;
        if (low >= '0' && low <= '9')
            digit = low - '0';
        else if (low >= 'A' && low <= 'Z')
            digit = low - 55;
        else if (low >= 'a' && low <= 'z')
            digit = low - 87;
        else
            return 0;
        lowDigit = (char)digit;
        // E.g. '7' and 'f' give (7 << 4) | 15 = 127.
        return (byte)((highDigit<<4) | lowDigit);
    }


}
