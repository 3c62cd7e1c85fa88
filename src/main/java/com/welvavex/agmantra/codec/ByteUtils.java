/*
 * Static helpers that read and write fixed-width integers and doubles at an offset in a byte
 * array, in big- or little-endian order. Each reader builds the value one byte at a time and adds
 * 256 to any negative byte, so each signed Java byte adds its unsigned value (0–255). Each writer
 * stores the value and returns the offset just past its last byte, so calls can be chained, as
 * writeInt40BE chains writeByte and writeIntBE. No method checks bounds, so a short array raises
 * ArrayIndexOutOfBoundsException.
 */
package com.welvavex.agmantra.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteUtils {
    /**
     * Reads a little-endian 32-bit value. The loop starts at the highest index, so the byte at
     * pStart+3 ends up most significant: bytes 0x78 0x56 0x34 0x12 give 0x12345678. If the last
     * byte is 0x80 or more, the int wraps and the result is negative.
     */
    public static int readInt(byte[] pData, int pStart)
    {
        int ret = 0;

        for (int i = 3; i >= 0; --i)
        {
            ret <<= 8;
            int b = pData[pStart + i];
            if (b < 0)
            {
                // A byte of -1 (0xFF) becomes 255 here; without this, the sign-extended value
                // would subtract from the bytes already accumulated.
                b += 256;
            }
            ret += b;
        }

        return ret;
    }

    /**
     * Uses the same little-endian scheme over eight bytes; readLong below computes the same
     * result.
     */
    public static long readInt64(byte[] pData, int pStart)
    {
        long ret = 0x00;

        for (int i = 7; i >= 0; --i)
        {
            ret <<= 8;
            long b = pData[pStart + i];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }

        return ret;
    }

    /**
     * Big-endian 64-bit read: the first byte is the most significant. Only the local copy of
     * offset advances, so the caller's index is unchanged.
     */
    public static long readInt64BE(byte[] src, int offset)
    {
        long value = 0x00;

        for(int i = 0 ; i < 8; i++)
        {
            value <<= 8;
            long temp =  src[offset++];
            if(temp < 0)
            {
                temp += 256;
            }

            value += temp;
        }

        return value;
    }

    public static long readLong(byte[] pData, int pStart)
    {
        long ret = 0x00;

        for (int i = 7; i >= 0; --i)
        {
            ret <<= 8;
            long b = pData[pStart + i];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }

        return ret;
    }

    // Reverse of readInt
    public static int readIntBE(byte[] buffer, int pos) {
        int ret = 0;
        for (int i = 0; i < 4; i++) {
            ret <<= 8;
            int b = buffer[pos++];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }
        return ret;
    }

    // Another version of readInt
    public static int readIntLEAlt(byte[] buf, int pos) {
        int ret = 0;

        for (int i = 3; i >= 0; --i) {
            ret <<= 8;
            int b = buf[pos + i];
            if (b < 0) {
                b += 256;
            }
            ret += b;
        }

        return ret;
    }

    // Read a 24 bit value with big endian.
    public static int readInt24BE(byte[] buffer, int pos) {
        // Only 24 bits accumulate, so the result is always 0..16777215. For example, 0x01 0x02
        // 0x03 gives 66051.
        int ret = 0;
        for (int i = 0; i < 3; i++) {
            ret <<= 8;
            int b = buffer[pos++];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }
        return ret;
    }
    
    // Reverse of readShort
    public static int readShortBE(byte[] buffer, int pos) {
        // The result is 0..65535 and is never sign-extended, so 0xFF 0xFE gives 65534.
        int ret = 0;
        for (int i = 0; i < 2; i++) {
            ret <<= 8;
            int b = buffer[pos++];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }
        return ret;
    }

    // Read a 16 bit value with little endian.
    public static int readShort(byte[] buffer, int pos) {
        // Reads pos+1 first so it becomes the high byte: 0x34 0x12 gives 0x1234 = 4660.
        int ret = 0;
        for (int i = 1; i >= 0; --i) {
            ret <<= 8;
            int b = buffer[pos + i];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }
        return ret;
    }

    public static int readByte(byte[] buffer, int pos) {
        // Returns one unsigned byte in 0..255; 0x80 gives 128.
        int ret = 0;
        for (int i = 0; i < 1; i++) {
            ret <<= 8;
            int b = buffer[pos++];
            if (b < 0)
            {
                b += 256;
            }
            ret += b;
        }
        return ret;
    }

    public static int writeByte(byte[] pData, int pStart, int pByte)
    {
        // The cast keeps only the low 8 bits, so 256 is stored as 0 and 255 as -1.
        pData[pStart] = (byte) pByte;
        pStart++;

        return pStart;
    }

    // Reverse of readShort
    public static int writeShortBE(byte[] pData, int pStart, int val)
    {
        // Only the low 16 bits of val are stored, so 0x12345 writes 0x23 0x45.
        pData[pStart] = (byte) (val >> 8);
        pStart++;
        pData[pStart] = (byte) (val & 0xFF);
        pStart++;

        return pStart;
    }

    // Write a 24 bit value with big endian.
    public static int writeInt24BE(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte)((value >> 16) & 0xFF);
        buffer[offset++] = (byte)((value >> 8) & 0xFF);
        buffer[offset++] = (byte)(value & 0xFF);
        return offset;
    }

    // Reverse of readInt
    public static int writeIntBE(byte[] pData, int pStart, int pVal)
    {
        // The byte cast drops the sign bits that the arithmetic shift copies in, so the top byte
        // needs no mask; -1 writes four 0xFF bytes.
        pData[pStart] = (byte) (pVal >> 24);
        pStart++;
        pData[pStart] = (byte) ((pVal >> 16) & 0xFF);
        pStart++;
        pData[pStart] = (byte) ((pVal >> 8) & 0xFF);
        pStart++;
        pData[pStart] = (byte) (pVal & 0xFF);
        pStart++;
        
        return pStart;
    }
    
    // Little endian version of writeIntBE
    public static int writeIntLE(byte[] pData, int pStart, int pVal)
    {
        pData[pStart] = (byte) (pVal & 0xFF);
        pStart++;
        pData[pStart] = (byte) ((pVal >> 8) & 0xFF);
        pStart++;
        pData[pStart] = (byte) ((pVal >> 16) & 0xFF);
        pStart++;
        pData[pStart] = (byte) (pVal >> 24);
        pStart++;

        return pStart;
    }

    
    // Another version of writeIntBE
    public static int writeIntBEAlt(byte[] pData, int pStart, int pVal)
    {
        pData[pStart] = (byte) (pVal >> 24);
        pStart++;

        pData[pStart] = (byte) ((pVal >> 16) & 0xFF);
        pStart++;

        
        pData[pStart] = (byte) ((pVal >> 8) & 0xFF);
        pStart++;

        pData[pStart] = (byte) (pVal & 0xFF);
        pStart++;

    
        return pStart;
    }
    
    public static int writeInt40BE(byte[] buffer, int offset, long value) {
        // Writes bits 32..39 and then the low 32 bits, five bytes in all, and any higher bits are
        // lost. For example, 0x0102030405 writes 01 02 03 04 05. The int cast alone keeps the low
        // 32 bits.
        offset = writeByte(buffer, offset, (int)((value >> 32) & 0xFF));
        offset = writeIntBE(buffer, offset, (int)(value & 0xFFFFFFFF));
        return offset;
    }

    public static int writeInt64BE(byte[] pData, int pStart, long pVal)
    {

            // Writes the most significant byte first and returns pStart + 8.
            pData[pStart] = (byte) ((pVal >> 56) & 0xFF);
            pStart++;

            pData[pStart] = (byte) ((pVal >> 48) & 0xFF);
            pStart++;

            pData[pStart] = (byte) ((pVal >> 40) & 0xFF);
            pStart++;

            pData[pStart] = (byte) ((pVal >> 32) & 0xFF);
            pStart++;

            pData[pStart] = (byte) ((pVal >> 24) & 0xFF);
            pStart++;

            pData[pStart] = (byte) ((pVal >> 16) & 0xFF);
            pStart++;

            pData[pStart] = (byte) ((pVal >> 8) & 0xFF);
            pStart++;

            pData[pStart] = (byte) (pVal & 0xFF);
            pStart++;

            return pStart;
    }


    /**
     * DataOutputStream writes the IEEE 754 bits in big-endian order. With reverse false the bytes
     * are copied in that order; with reverse true they are copied backwards, which gives
     * little-endian.
     */
    public static int writeDouble(byte[] buffer, int offset, double value, boolean reverse) {

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeDouble(value);
            dataOut.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        byte arr[] = byteOut.toByteArray();

        // If serialization produced anything other than 8 bytes, nothing is written and offset
        // comes back unchanged.
        if(8 == arr.length)
        {
            if (!reverse)
                for(int count = 0; count < arr.length; count++)
                    buffer[offset++] = arr[count];
            else
                for(int count = arr.length-1; count >= 0 ; count--)
                    buffer[offset++] = arr[count];
        }

        try
        {
            if (null != dataOut)
                dataOut.close();
            if (null != byteOut)
                byteOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return offset;
    }


    // Double to Bytes Big endian.
    public static byte[] doubleToBytesBE(double d) {
        byte[] array = new byte[8];
        // Raw bits keep a NaN's bit pattern as is, unlike doubleToLongBits, which maps every NaN
        // to one value. For example, 1.0 gives 0x3FF0000000000000, so the array is 3F F0 00 00 00
        // 00 00 00.
        long lng = Double.doubleToRawLongBits(d);
        array[0] = (byte)((lng >> 56) & 0xFF);
        array[1] = (byte)((lng >> 48) & 0xFF);
        array[2] = (byte)((lng >> 40) & 0xFF);
        array[3] = (byte)((lng >> 32) & 0xFF);
        array[4] = (byte)((lng >> 24) & 0xFF);
        array[5] = (byte)((lng >> 16) & 0xFF);
        array[6] = (byte)((lng >> 8) & 0xFF);
        array[7] = (byte)((lng >> 0) & 0xFF);
        return array;
    }
    
    // Double to Bytes Little endian.
    public static byte[] doubleToBytesLE(double d) {
        // Same bits, least significant first: 1.0 gives 00 00 00 00 00 00 F0 3F.
        byte[] array = new byte[8];
        long lng = Double.doubleToRawLongBits(d);
        array[7] = (byte)((lng >> 56) & 0xFF);
        array[6] = (byte)((lng >> 48) & 0xFF);
        array[5] = (byte)((lng >> 40) & 0xFF);
        array[4] = (byte)((lng >> 32) & 0xFF);
        array[3] = (byte)((lng >> 24) & 0xFF);
        array[2] = (byte)((lng >> 16) & 0xFF);
        array[1] = (byte)((lng >> 8) & 0xFF);
        array[0] = (byte)((lng >> 0) & 0xFF);
        return array;
    }
}
