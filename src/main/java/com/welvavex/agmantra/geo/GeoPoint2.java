package com.welvavex.agmantra.geo;

import com.welvavex.mobile.android.util.ByteCodec;

/**
 * One recorded point as a job stores it: fixed-point coordinates (degrees times 1E6, see
 * CoordinateFormatter), the fix's altitude, speed and time, and the offset position when the point
 * was recorded with an offset (offsetMode is then the signed offset in metres, negative to the
 * left). Features keep their points packed back to back, getByteSize() bytes each (toBytes,
 * recorder.ByteCodec.decodePoints).
 */
public class GeoPoint2 {

	public int longitude;
	public int latitude;
	public int altitude;
	public double speed;
	public int status;
	public int sectionId;
	public int timeSeconds;
	public long time;
	public int offsetMode;
	public int offsetLongitude;
	public int offsetLatitude;
	/** Set from the geometry type a feature's points are decoded as; not stored. */
	public int geometryType;

	public static int getByteSize() {
		return 9 * 4 + 2 * 8;
	}

	public byte[] toBytes() {
		byte[] buf = new byte[getByteSize()];
		int i = ByteCodec.writeInt(buf, 0, longitude);
		i = ByteCodec.writeInt(buf, i, latitude);
		i = ByteCodec.writeInt(buf, i, altitude);
		i = ByteCodec.writeLong(buf, i, Double.doubleToLongBits(speed));
		i = ByteCodec.writeInt(buf, i, status);
		i = ByteCodec.writeInt(buf, i, sectionId);
		i = ByteCodec.writeInt(buf, i, timeSeconds);
		i = ByteCodec.writeLong(buf, i, time);
		i = ByteCodec.writeInt(buf, i, offsetMode);
		i = ByteCodec.writeInt(buf, i, offsetLongitude);
		ByteCodec.writeInt(buf, i, offsetLatitude);
		return buf;
	}

	/** The point stored at index i of buf, as toBytes wrote it. */
	public static GeoPoint2 fromBytes(byte[] buf, int i) {
		GeoPoint2 p = new GeoPoint2();
		p.longitude = ByteCodec.readInt(buf, i);
		p.latitude = ByteCodec.readInt(buf, i + 4);
		p.altitude = ByteCodec.readInt(buf, i + 8);
		p.speed = Double.longBitsToDouble(ByteCodec.readLong(buf, i + 12));
		p.status = ByteCodec.readInt(buf, i + 20);
		p.sectionId = ByteCodec.readInt(buf, i + 24);
		p.timeSeconds = ByteCodec.readInt(buf, i + 28);
		p.time = ByteCodec.readLong(buf, i + 32);
		p.offsetMode = ByteCodec.readInt(buf, i + 40);
		p.offsetLongitude = ByteCodec.readInt(buf, i + 44);
		p.offsetLatitude = ByteCodec.readInt(buf, i + 48);
		return p;
	}
}
