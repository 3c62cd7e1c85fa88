/*
 * Defines a Binder interface with a single callback, onLocationChanged, together with its Stub and
 * Proxy. Stub.asInterface returns the local Stub when the binder is in-process and otherwise wraps
 * it in a Proxy. The Proxy flattens a LocationObject into a Parcel and transacts. The Stub's
 * onTransact rebuilds the LocationObject through LocationObject.CREATOR and invokes the
 * implementation. The descriptor, the transaction code and the leading 1/0 presence flag form the
 * wire contract that both sides share.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LocationListener2 extends IInterface {
	public void onLocationChanged(LocationObject locationObject) throws RemoteException;

	public abstract static class Stub extends Binder implements LocationListener2 {
		/**
		 * This token is written by the Proxy and checked by enforceInterface, so sender and
		 * receiver must use the same string.
		 */
		private static final String DESCRIPTOR = "com.welvavex.android.trimbleleap.framework.ILocationListener";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.welvavex.android.trimbleleap.framework.ILocationListener interface,
		 * generating a proxy if needed.
		 */
		public static LocationListener2 asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// When this returns the local listener, no Parcel round trip happens.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof LocationListener2))) {
				return ((LocationListener2) iin);
			}
			return new LocationListener2.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onLocationChanged: {
				data.enforceInterface(DESCRIPTOR);
				LocationObject arg0;
				// A 0 flag means the caller passed null; only a non-zero flag is followed by
				// LocationObject data.
				if ((0 != data.readInt())) {
					arg0 = LocationObject.CREATOR.createFromParcel(data);
				}
				else {
					arg0 = null;
				}
				this.onLocationChanged(arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * This is the Stub's single method code, matched by the Proxy's transact call.
		 */
		static final int TRANSACTION_onLocationChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

		private static class Proxy implements LocationListener2 {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onLocationChanged(LocationObject location) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The flag lets a null location cross the call and arrive as null.
					if ((location != null)) {
						_data.writeInt(1);
						location.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onLocationChanged, _data, _reply, 0);
					// This rethrows any exception that the remote onLocationChanged reported
					// through the reply.
					_reply.readException();
				} finally {
					// The obtained Parcels are recycled in finally, so a failed transact does not
					// leak them.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
