/*
 * Defines a Binder remote interface for querying and configuring devices that are addressed by
 * long handles, and supplies both ends of the transport. The nested Stub receives transactions in
 * onTransact, reads the arguments from the incoming Parcel, calls the abstract method that a
 * concrete service subclass implements, and writes the result into the reply. Proxy does the
 * reverse for a client holding a remote IBinder: it packs the arguments, calls transact and
 * unpacks the reply. asInterface chooses between the in-process object and a new Proxy. Both sides
 * must agree on the descriptor, the transaction codes and the exact order and encoding of every
 * value, including the int presence flag written before each nullable Parcelable.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException when reached through Proxy, because the call crosses a
 * Binder transaction. Parcelable return values may be null; the null travels as a 0 presence flag.
 */
public interface WelvavexLeapService extends IInterface {
    /**
     * The string argument and the byte array result are carried as-is. A null array written by the
     * service comes back to a Proxy caller as null.
     */
    public abstract byte[] readResource(String service) throws RemoteException;

    public abstract long getCount(long service) throws RemoteException;

    public abstract long computeValue(long device, long service)
            throws RemoteException;

    /**
     * The Datum argument may be null. Proxy and Stub encode a null Datum as a 0 flag and rebuild
     * it as null on the service side.
     */
    public abstract long addDatum(long device, Datum data)
            throws RemoteException;

    public abstract long setUsageMode(long device, UsageMode data)
            throws RemoteException;

    public abstract String getVersion() throws RemoteException;

    /**
     * The listener is sent as a binder, so the service can call back into the caller's process.
     * Passing null sends a null binder, and the service receives a null listener.
     */
    public abstract void subscribeData(long device, long service,
            long mobFreq, LocationListener2 listener) throws RemoteException;

    public abstract void subscribeStatus(long device, long service,
            SatelliteListener listener) throws RemoteException;

    public abstract void subscribeEvents(long service,
            DeviceStatusChangeListener listener) throws RemoteException;

    public abstract long getOffset(long device) throws RemoteException;

    /**
     * The result crosses the transport as an int, where 1 means true and 0 means false.
     */
    public abstract boolean checkAccess(long device, long app)
            throws RemoteException;

    public abstract DeviceDetails getDeviceDetails(long device)
            throws RemoteException;

    public abstract Datum getDatum(long device) throws RemoteException;

    public abstract CoordinateIRTF2008 getCoordinate(long device)
            throws RemoteException;

    public abstract long getDuration(long device) throws RemoteException;

    public abstract UTCTime getTime(long device) throws RemoteException;

    public abstract BatteryStatus getBatteryStatus(long device)
            throws RemoteException;

    public abstract UsageMode getUsageMode(long device) throws RemoteException;
    
    /**
     * A concrete service extends this class and implements the interface methods. Binder then
     * delivers incoming calls to onTransact on a thread of the service's process.
     */
    public static abstract class Stub extends Binder implements
            WelvavexLeapService {

        /**
         * Proxy writes this token at the front of every request, and Stub checks it with
         * enforceInterface. It also keys attachInterface and queryLocalInterface, and it is the
         * answer to INTERFACE_TRANSACTION. If only one side changes it, every call is rejected.
         */
        private static final String DESCRIPTOR = "com.welvavex.android.trimbleleap.framework.IWelvavexLeapService";

        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION, which is 1, so readResource is 1 and
         * getCount is 2. Proxy and Stub must use the same number for each method. The numbering
         * follows this list, not the order in which the methods are declared.
         */
        static final int TRANSACTION_readResource = IBinder.FIRST_CALL_TRANSACTION
                + 0;

        static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION
                + 1;

        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION
                + 2;

        static final int TRANSACTION_getOffset = IBinder.FIRST_CALL_TRANSACTION
                + 3;

        static final int TRANSACTION_subscribeData = IBinder.FIRST_CALL_TRANSACTION
                + 4;

        static final int TRANSACTION_subscribeStatus = IBinder.FIRST_CALL_TRANSACTION
                + 5;

        static final int TRANSACTION_subscribeEvents = IBinder.FIRST_CALL_TRANSACTION
                + 6;

        static final int TRANSACTION_getDeviceDetails = IBinder.FIRST_CALL_TRANSACTION
                + 7;

        static final int TRANSACTION_getDatum = IBinder.FIRST_CALL_TRANSACTION
                + 8;

        static final int TRANSACTION_addDatum = IBinder.FIRST_CALL_TRANSACTION
                + 9;

        static final int TRANSACTION_getCoordinate = IBinder.FIRST_CALL_TRANSACTION
                + 10;

        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION
                + 11;

        static final int TRANSACTION_computeValue = IBinder.FIRST_CALL_TRANSACTION
                + 12;

        static final int TRANSACTION_getTime = IBinder.FIRST_CALL_TRANSACTION
                + 13;

        static final int TRANSACTION_getBatteryStatus = IBinder.FIRST_CALL_TRANSACTION
                + 14;

        static final int TRANSACTION_getUsageMode = IBinder.FIRST_CALL_TRANSACTION
                + 15;

        static final int TRANSACTION_setUsageMode = IBinder.FIRST_CALL_TRANSACTION
                + 16;

        static final int TRANSACTION_checkAccess = IBinder.FIRST_CALL_TRANSACTION
                + 17;

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it later, so
         * callers in the same process skip parceling altogether.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder returns null. Suppose a client and service share a process:
         * queryLocalInterface then returns the Stub, and the client calls it directly. Otherwise
         * the binder belongs to another process, and each call is wrapped in a new Proxy that
         * parcels it.
         */
        public static WelvavexLeapService asInterface(IBinder obj) {

            WelvavexLeapService ret;

            if (obj == null)
                ret = null;
            else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);

                // The local object is used only when it actually implements this interface. Any
                // other registered interface falls through to a Proxy.
                if ((iface != null) && (iface instanceof WelvavexLeapService))
                    ret = (WelvavexLeapService) iface;
                else
                    ret = new Proxy(obj);
            }

            return ret;
        }

        /**
         * Stub is itself the Binder, so it returns this. Proxy instead returns the remote binder
         * it wraps.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        // CHECKSTYLE.OFF: MagicNumber
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            // Stays true for every code handled here. Only unknown codes take the superclass
            // result.
            boolean ret = true;
            
            switch (code) {

            // This answers a descriptor query from the framework. Such a request carries no
            // interface token, so enforceInterface is not called here.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                break;

            case TRANSACTION_readResource: {

                // The interface token sits at the front of the request, so it must be checked and
                // consumed before any argument is read. Arguments are then read in exactly the
                // order Proxy wrote them.
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                byte[] result = this.readResource(arg0);
                // The no-exception header must come before the result, because Proxy's
                // readException consumes it first. If the implementation throws, neither the
                // header nor the result is written here.
                reply.writeNoException();
                reply.writeByteArray(result);

                break;
            }
            case TRANSACTION_getCount: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                long result = this.getCount(arg0);
                reply.writeNoException();
                reply.writeLong(result);

                break;
            }
            case TRANSACTION_addDatum: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                Datum arg1;
                // A presence flag precedes the Parcelable. For example, a Proxy call with a null
                // Datum writes 0, so nothing else is read and addDatum receives null. A nonzero
                // flag means the Datum fields follow.
                if (0 != data.readInt())
                    arg1 = Datum.CREATOR.createFromParcel(data);
                else
                    arg1 = null;

                long result = this.addDatum(arg0, arg1);
                reply.writeNoException();
                reply.writeLong(result);

                break;
            }
            case TRANSACTION_setUsageMode: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                UsageMode arg1;
                // This uses the same presence-flag scheme as addDatum, applied to the UsageMode
                // argument.
                if (0 != data.readInt())
                    arg1 = UsageMode.CREATOR.createFromParcel(data);
                else
                    arg1 = null;

                long result = this.setUsageMode(arg0, arg1);
                reply.writeNoException();
                reply.writeLong(result);

                break;
            }
            case TRANSACTION_computeValue: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                long arg1 = data.readLong();
                long result = this.computeValue(arg0, arg1);
                reply.writeNoException();
                reply.writeLong(result);

                break;
            }
            case TRANSACTION_getOffset: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                long result = this.getOffset(arg0);
                reply.writeNoException();
                reply.writeLong(result);

                break;
            }
            case TRANSACTION_getDeviceDetails: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                DeviceDetails result = this.getDeviceDetails(arg0);
                reply.writeNoException();
                // A non-null result is sent as flag 1 followed by its fields; null becomes a
                // single 0. The flag argument 1 passed to writeToParcel is
                // PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a return value.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else
                    reply.writeInt(0);

                break;
            }
            case TRANSACTION_getDatum: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                Datum result = this.getDatum(arg0);
                reply.writeNoException();
                // This uses the same flag-then-fields reply encoding as getDeviceDetails. It must
                // stay in step with the flag check in Proxy.getDatum.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else
                    reply.writeInt(0);

                break;
            }
            case TRANSACTION_getCoordinate: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                CoordinateIRTF2008 result = this.getCoordinate(arg0);
                reply.writeNoException();
                // The coordinate result is encoded with a presence flag in the same way.
                // Proxy.getCoordinate reads the flag before it calls the CREATOR.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else
                    reply.writeInt(0);

                break;
            }
            case TRANSACTION_getUsageMode: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                UsageMode result = this.getUsageMode(arg0);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else
                    reply.writeInt(0);

                break;
            }
            case TRANSACTION_getBatteryStatus: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                BatteryStatus result = this.getBatteryStatus(arg0);
                reply.writeNoException();
                // Battery status follows the same nullable reply encoding. A 0 flag makes the
                // Proxy return null.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else
                    reply.writeInt(0);

                break;
            }
            case TRANSACTION_getTime: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                UTCTime result = this.getTime(arg0);
                reply.writeNoException();
                // The time result is sent with the same presence flag and fields pattern.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else
                    reply.writeInt(0);

                break;
            }
            case TRANSACTION_getDuration: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                // Primitive long results are written directly, with no presence flag.
                long result = this.getDuration(arg0);
                reply.writeNoException();
                reply.writeLong(result);

                break;
            }
            case TRANSACTION_subscribeData: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                long arg1 = data.readLong();
                long arg2 = data.readLong();
                // The listener's own Stub turns the incoming binder into a callable object. A null
                // binder yields null, and a binder from another process becomes that listener's
                // Proxy, so callbacks travel back to the subscriber's process.
                LocationListener2 arg3 = LocationListener2.Stub
                        .asInterface(data.readStrongBinder());
                // For a void method the reply carries only the exception header, which
                // Proxy.subscribeData consumes with readException.
                this.subscribeData(arg0, arg1, arg2, arg3);
                reply.writeNoException();

                break;
            }
            case TRANSACTION_subscribeStatus: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                long arg1 = data.readLong();
                // The SatelliteListener binder is converted the same way. The two longs before it
                // must be read first, because they come first in the request.
                SatelliteListener arg2 = SatelliteListener.Stub
                        .asInterface(data.readStrongBinder());
                this.subscribeStatus(arg0, arg1, arg2);
                reply.writeNoException();

                break;
            }
            case TRANSACTION_subscribeEvents: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                // Only one long precedes the listener in this request, which matches
                // Proxy.subscribeEvents.
                DeviceStatusChangeListener arg1 = DeviceStatusChangeListener.Stub
                        .asInterface(data.readStrongBinder());
                this.subscribeEvents(arg0, arg1);
                reply.writeNoException();

                break;
            }
            case TRANSACTION_getVersion: {

                data.enforceInterface(DESCRIPTOR);
                // The request holds only the interface token, but it is still checked before the
                // call.
                String result = this.getVersion();
                reply.writeNoException();
                reply.writeString(result);

                break;
            }
            case TRANSACTION_checkAccess: {

                data.enforceInterface(DESCRIPTOR);
                long arg0 = data.readLong();
                long arg1 = data.readLong();
                boolean result = this.checkAccess(arg0, arg1);
                reply.writeNoException();
                // The boolean travels as an int. Proxy treats any nonzero value as true.
                reply.writeInt(result ? 1 : 0);

                break;
            }

            default:
                // Codes not listed here go to Binder's own handling, which covers the framework's
                // built-in transactions. Its return value tells the caller whether the code was
                // recognised.
                ret = super.onTransact(code, data, reply, flags);
            }

            return ret;

        }
        // CHECKSTYLE.ON: MagicNumber

        private static class Proxy implements WelvavexLeapService {
            /**
             * This is the binder of the service object. Every interface method sends its request
             * through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * This is not part of the interface. It exposes the same token that each request
             * writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public byte[] readResource(String service) throws RemoteException {
                // The Parcels come from the platform pool. The finally block returns both of them
                // even when transact or readException throws, so a failed call leaves no Parcel
                // unrecycled.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(service);
                    // Flags 0 make this a two-way call, so the calling thread waits until the
                    // service has written the reply.
                    mRemote.transact(TRANSACTION_readResource, data, reply, 0);
                    // If the service side recorded an exception, readException rethrows it here.
                    // Otherwise it consumes the no-exception header, so the next read is the
                    // result.
                    reply.readException();
                    // If the service returned a null array, the reply holds a negative length and
                    // createByteArray returns null.
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getCount(long service) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(service);
                    // The request is the token followed by one long, which matches what the
                    // getCount case reads.
                    mRemote.transact(TRANSACTION_getCount, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long computeValue(long device, long service)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The device is written before the service because the Stub reads arg0 and
                    // then arg1 in that order. Swapping these writes would swap the parameters on
                    // the service side.
                    data.writeLong(device);
                    data.writeLong(service);
                    mRemote.transact(TRANSACTION_computeValue, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getOffset(long device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    mRemote.transact(TRANSACTION_getOffset, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void subscribeData(long device, long service, long mobFreq,
                    LocationListener2 listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    data.writeLong(service);
                    data.writeLong(mobFreq);
                    // A null listener is sent as a null binder. Otherwise the listener's binder is
                    // passed, so the service can hold it and call it later.
                    data.writeStrongBinder((listener != null) ? listener
                            .asBinder() : null);
                    mRemote.transact(TRANSACTION_subscribeData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subscribeStatus(long device, long service,
                    SatelliteListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    data.writeLong(service);
                    // The order matches the subscribeStatus case in onTransact: two longs followed
                    // by the listener binder.
                    data.writeStrongBinder((listener != null) ? listener
                            .asBinder() : null);
                    mRemote.transact(TRANSACTION_subscribeStatus, data, reply,
                            0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subscribeEvents(long service,
                    DeviceStatusChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(service);
                    // The request holds one long and then the listener binder, with no device
                    // argument.
                    data.writeStrongBinder((listener != null) ? listener
                            .asBinder() : null);
                    mRemote.transact(TRANSACTION_subscribeEvents, data, reply,
                            0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token. The reply holds the exception header and then
                    // the string.
                    mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean checkAccess(long device, long app)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    data.writeLong(app);
                    mRemote.transact(TRANSACTION_checkAccess, data, reply, 0);
                    reply.readException();
                    // The int written by the Stub is mapped back to a boolean, with 0 as false and
                    // anything else as true.
                    result = ((reply.readInt() != 0) ? true : false);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public DeviceDetails getDeviceDetails(long device)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                DeviceDetails result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    mRemote.transact(TRANSACTION_getDeviceDetails, data, reply,
                            0);
                    reply.readException();
                    // A 0 flag means the service returned null, so no fields follow and nothing
                    // more is read.
                    if (0 != reply.readInt()) {
                        result = DeviceDetails.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Datum getDatum(long device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Datum result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    mRemote.transact(TRANSACTION_getDatum, data, reply, 0);
                    reply.readException();
                    // The flag is read before the CREATOR is used. Reading the fields without it
                    // would misalign the reply.
                    if (0 != reply.readInt()) {
                        result = Datum.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long addDatum(long device, Datum data) throws RemoteException {

                // The Parcel is named pData because the parameter data already holds the Datum.
                Parcel pData = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    pData.writeInterfaceToken(DESCRIPTOR);
                    pData.writeLong(device);
                    // Flag 1 tells the Stub that Datum fields follow; flag 0 makes it pass null to
                    // addDatum. This order must match the readInt check in the addDatum case.
                    if (data != null) {
                        pData.writeInt(1);
                        // Flags 0 are used here because the Datum is an argument, not a return
                        // value.
                        data.writeToParcel(pData, 0);
                    } else {
                        pData.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_addDatum, pData, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    pData.recycle();
                }

                return result;
            }

            @Override
            public CoordinateIRTF2008 getCoordinate(long time)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                CoordinateIRTF2008 result;
                try {

                    data.writeInterfaceToken(DESCRIPTOR);
                    // This value fills the single long slot that the Stub reads as arg0 and passes
                    // as the first parameter of getCoordinate.
                    data.writeLong(time);
                    mRemote.transact(TRANSACTION_getCoordinate, data, reply, 0);
                    reply.readException();
                    // The presence flag handling matches getDatum: 0 yields null, and anything
                    // else is followed by the coordinate fields.
                    if (0 != reply.readInt()) {
                        result = CoordinateIRTF2008.CREATOR
                                .createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getDuration(long mobFreq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This is written as the one long that the getDuration case reads and hands to
                    // the implementation.
                    data.writeLong(mobFreq);
                    mRemote.transact(TRANSACTION_getDuration, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public UTCTime getTime(long device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UTCTime result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    mRemote.transact(TRANSACTION_getTime, data, reply, 0);
                    reply.readException();
                    // A null time from the service arrives as flag 0, and this method returns
                    // null.
                    if (0 != reply.readInt()) {
                        result = UTCTime.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public BatteryStatus getBatteryStatus(long device)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                BatteryStatus result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    mRemote.transact(TRANSACTION_getBatteryStatus, data, reply,
                            0);
                    reply.readException();
                    // The flag check comes before the CREATOR reads any battery fields.
                    if (0 != reply.readInt()) {
                        result = BatteryStatus.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public UsageMode getUsageMode(long device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UsageMode result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(device);
                    mRemote.transact(TRANSACTION_getUsageMode, data, reply, 0);
                    reply.readException();
                    // A 0 flag means the service returned no UsageMode, so null is returned.
                    if (0 != reply.readInt()) {
                        result = UsageMode.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long setUsageMode(long device, UsageMode data)
                    throws RemoteException {

                Parcel pData = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    pData.writeInterfaceToken(DESCRIPTOR);
                    pData.writeLong(device);
                    // This mirrors addDatum: a presence flag and then the UsageMode fields. A null
                    // UsageMode reaches setUsageMode on the service side as null.
                    if (data != null) {
                        pData.writeInt(1);
                        data.writeToParcel(pData, 0);
                    } else {
                        pData.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setUsageMode, pData, reply, 0);
                    reply.readException();
                    // The long result is read only after readException has consumed the header.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    pData.recycle();
                }
                return result;
            }

        }

    }

}
