package com.welvavex.mobile.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Big- and little-endian conversions. Readers take a start index, and writers return the index
 * after the last byte written. The array must have room, since no bounds are checked.
 */
public class ByteCodec {
    
    public static long readLong(byte[] buf, int i ) {
        long value = 0;
        int numberOfBytes= 8;
        for (int count = 0; count < numberOfBytes; count++ ) {
            long b = buf[i++];
            // Adding 256 undoes sign extension, so byte 0xFF counts as 255, not -1.
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        return value;
    }
    
    public static long readLongLe(byte[] buf, int i) {
        long value = 0;
        int numberOfBytesCalled = 8;
        // Walks from the highest index down, so buf[i+7] becomes the most significant byte.
        for (int count = numberOfBytesCalled-1; count >= 0 ; count-- ) {
            long b = buf[i+count] ;
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        return value;
    }
    
    /**
     * Four bytes fill all 32 bits, so a first byte of 0x80 or more gives a negative int. FF FF FF
     * FF reads as -1.
     */
    public static int readInt(byte[] buf, int i) {
        int value = 0;
        int numberOfBytes= 4;
        for (int count = 0; count < numberOfBytes; count++ ) {
            int b = buf[i++];
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        return value;
    }
    
    public static int readIntLe(byte[] buf, int i) {
        int value = 0;
        int numberOfBytesCalled = 4;
        for (int count = numberOfBytesCalled-1; count >= 0 ; count-- ) {
            int b = buf [i+count] ;
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        return value;
    }
    
    /**
     * The result is 0 to 16777215 with no sign extension, so FF FF FF reads as 16777215, not -1.
     */
    public static int readInt24(byte[] buf, int i) {
        int value = 0;
        int numberOfBytes= 3;
        for (int count = 0; count < numberOfBytes; count++ ) {
            int b = buf[i++];
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        return value;
    }
    
    
    /**
     * Unsigned result from 0 to 65535, so 80 00 reads as 32768.
     */
    public static int readShort(byte[] buf, int i)
    {
        int value = 0;
        int numberOfBytes= 2;
        for (int count = 0; count < numberOfBytes; count++ )
        {
            int b = buf[i++] ;
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        return value;
    }
    
    /**
     * Low byte first, so 34 12 reads as 0x1234 (4660).
     */
    public static int readShortLe(byte[] buf, int i) {
        int value = 0;
        int numberOfBytesCalled = 2;
        for (int count = numberOfBytesCalled-1; count >= 0 ; count-- ) {
            int b = buf[i+count] ;
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        
        return value;
    }
    
    /**
     * Unsigned result from 0 to 255.
     */
    public static int readByte(byte[] buf, int i) {
        int value = 0;
        int numberOfBytes = 1;
        for (int count = 0; count < numberOfBytes; count++ ) {
            int b = buf[i++];
            if ( b < 0 )
                b += 256;
            value = (value << 8) + b;
        }
        
        return value;
    }
    
    //============================================================//
    //=====================Write Conversions======================//
    //============================================================//
    
    /**
     * @param buf the byte array
     * @param i  current index in byte array
     * @param value
     * @return new index
     */
    public static int writeByte(byte[] buf, int i, int value) {
        buf[i] = (byte)value;
        return i+1;
    }
    
    /**
     * @param buf the byte array
     * @param i  current index in byte array
     * @param shortValue 
     * @return new index
     */
    public static int writeShort(byte[] buf, int i, int shortValue) {
        // Only the low 16 bits are kept, so 0x1234 is written as 12 34.
        buf[i++] = (byte)(shortValue >> 8);
        buf[i++] = (byte)(shortValue);
        return i;
    }
    
    /**
     * @param buf the byte array
     * @param i  current index in byte array
     * @param intValue an integer value to be converted to 3 bytes
     * @return new index
     */
    public static int writeInt24(byte[] buf, int i, int intValue) {
        // Bits above 23 are dropped. -1 is written as FF FF FF, and readInt24 returns that as
        // 16777215.
        buf[i++] = (byte)(intValue >> 16 & 0xFF);
        buf[i++] = (byte)(intValue >> 8 & 0xFF);
        buf[i++] = (byte)(intValue & 0xFF);
        return i;
    }
    
    /**
     * Little Endian
     * @param buf the byte array
     * @param i  current index in byte array
     * @param intValue an integer value to be converted to 4 bytes
     * @return new index
     */
    public static int writeIntLe(byte[] buf, int i, int intValue) {
        // Low byte first, the mirror of readIntLe.
        buf[i++] = (byte)(intValue & 0xFF);
        buf[i++] = (byte)(intValue >> 8 & 0xFF);
        buf[i++] = (byte)(intValue >> 16 & 0xFF);
        buf[i++] = (byte)(intValue >> 24 );
        return i;
    }
    
    /**
     * Big Endian
     * @param buf the byte array
     * @param i  current index in byte array
     * @param intValue an integer value to be converted to 4 bytes
     * @return new index
     */
    public static int writeInt(byte[] buf, int i, int intValue) {
        buf[i++] = (byte)(intValue >> 24);
        buf[i++] = (byte)(intValue >> 16 & 0xFF);
        buf[i++] = (byte)(intValue >> 8 & 0xFF);
        buf[i++] = (byte)(intValue & 0xFF);
        return i;
    }
    
    /**
     * Big Endian
     * @param buf the byte array
     * @param i  current index in byte array
     * @param longValue a long value to be converted to 5 bytes
     * @return new index
     */
    public static int writeInt40(byte[] buf, int i, long longValue) {
        // Bits above 39 are dropped.
        buf[i++] = (byte)(longValue >> 32 & 0xFF);
        buf[i++] = (byte)(longValue >> 24 & 0xFF);
        buf[i++] = (byte)(longValue >> 16 & 0xFF);
        buf[i++] = (byte)(longValue >> 8 & 0xFF);
        buf[i++] = (byte)(longValue & 0xFF);
        return i;
    }
    
    /**
     * Big Endian
     * @param buf the byte array
     * @param i  current index in byte array
     * @param longValue a long value to be converted to 8 bytes
     * @return new index
     */
    public static int writeLong(byte[] buf, int i, long longValue) {
        buf[i++] = (byte)(longValue >> 56 & 0xFF);
        buf[i++] = (byte)(longValue >> 48 & 0xFF);
        buf[i++] = (byte)(longValue >> 40 & 0xFF);
        buf[i++] = (byte)(longValue >> 32 & 0xFF);
        buf[i++] = (byte)(longValue >> 24 & 0xFF);
        buf[i++] = (byte)(longValue >> 16 & 0xFF);
        buf[i++] = (byte)(longValue >> 8 & 0xFF);
        buf[i++] = (byte)(longValue & 0xFF);
        return i;
    }
    
    /**
     * 
     * @param buf
     * @param i
     * @param doubleValue
     * @return new index
     */
    public static int writeDouble(byte[] buf, int i, double doubleValue, boolean isLittleEndian) {
        // DataOutputStream writes the IEEE 754 bits high byte first, and the little-endian branch
        // reverses them.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bs);
        try {
            ds.writeDouble(doubleValue);
            ds.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = bs.toByteArray();
        // Only a failed write gives a length other than 8. In that case nothing is stored and i is
        // returned unchanged.
        if(8 == bytes.length ) {
            if(!isLittleEndian){ //if bigEndian
                buf[i++] =  bytes[0] ;
                buf[i++] =  bytes[1] ;
                buf[i++] =  bytes[2] ;
                buf[i++] =  bytes[3] ;
                buf[i++] =  bytes[4] ;
                buf[i++] =  bytes[5] ;
                buf[i++] =  bytes[6] ;
                buf[i++] =  bytes[7] ;
            }else{
                buf[i++] =  bytes[7] ;
                buf[i++] =  bytes[6] ;
                buf[i++] =  bytes[5] ;
                buf[i++] =  bytes[4] ;
                buf[i++] =  bytes[3] ;
                buf[i++] =  bytes[2] ;
                buf[i++] =  bytes[1] ;
                buf[i++] =  bytes[0] ;
            }
        }
        try {
            if(null != ds)
                ds.close();
            if(null != bs)
                bs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return i;
    }
    
    public static byte[] doubleToBytesBe(double d) {
        // Raw bits keep NaN payloads, which DataOutputStream.writeDouble maps to one canonical
        // NaN, so the two outputs can differ only for NaN. 1.0 gives 3F F0 00 00 00 00 00 00.
        long longValue = Double.doubleToRawLongBits( d );
        final byte[] bytes = {
            
            (byte) (longValue >> 56 & 0xFF),
            (byte) (longValue >> 48 & 0xFF),
            (byte) (longValue >> 40 & 0xFF),
            (byte) (longValue >> 32 & 0xFF),
            (byte) (longValue >> 24 & 0xFF),
            (byte) (longValue >> 16 & 0xFF),
            (byte) (longValue >> 8 & 0xFF),
            (byte) (longValue >> 0 & 0xFF)
        };
        return bytes;
    }
    
    /**
     * Same bits in reverse order, so 1.0 gives 00 00 00 00 00 00 F0 3F.
     */
    public static byte[] doubleToBytesLe(double d) {
        final byte[] bytes = new byte[8];
        long longValue = Double.doubleToRawLongBits( d );
        
        bytes[7] = (byte) (longValue >> 56 & 0XFF);
        bytes[6] = (byte) (longValue >> 48 & 0XFF);
        bytes[5] = (byte) (longValue >> 40 & 0XFF);
        bytes[4] = (byte) (longValue >> 32 & 0XFF);
        bytes[3] = (byte) (longValue >> 24 & 0XFF);
        bytes[2] = (byte) (longValue >> 16 & 0XFF);
        bytes[1] = (byte) (longValue >> 8  & 0XFF);
        bytes[0] = (byte) (longValue >> 0  & 0XFF);
        return bytes;
    }
    
    
}
