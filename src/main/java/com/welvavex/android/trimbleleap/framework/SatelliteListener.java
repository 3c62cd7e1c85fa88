/*
 * Defines a Binder interface whose single callback, onSatelliteInfoChanged, delivers a
 * SatelliteInfoArray. Stub.asInterface returns the in-process Stub when one exists and otherwise a
 * Proxy over the IBinder. The Proxy writes a presence flag and the array, then transacts. The
 * Stub's onTransact reads them back through SatelliteInfoArray.CREATOR and calls the
 * implementation. Both sides must share the descriptor, the transaction code and the
 * flag-then-object layout.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SatelliteListener extends IInterface {
	public void onSatelliteInfoChanged(SatelliteInfoArray satelliteInfoArray) throws RemoteException;

	public abstract static class Stub extends Binder implements SatelliteListener {
		/**
		 * The Proxy writes this token, and onTransact checks it with enforceInterface, so it must
		 * match exactly on both sides.
		 */
		private static final String DESCRIPTOR = "com.welvavex.android.trimbleleap.framework.ISatelliteListener";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.welvavex.android.trimbleleap.framework.ISatelliteListener interface,
		 * generating a proxy if needed.
		 */
		public static SatelliteListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A local match returns the Stub directly, so no marshalling is done.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof SatelliteListener))) {
				return ((SatelliteListener) iin);
			}
			return new SatelliteListener.Stub.Proxy(obj);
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
			case TRANSACTION_onSatelliteInfoChanged: {
				data.enforceInterface(DESCRIPTOR);
				SatelliteInfoArray arg0;
				// A 0 flag yields a null argument; a non-zero flag means SatelliteInfoArray data
				// follows.
				if ((0 != data.readInt())) {
					arg0 = SatelliteInfoArray.CREATOR.createFromParcel(data);
				}
				else {
					arg0 = null;
				}
				this.onSatelliteInfoChanged(arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * This is the single method code, which the Proxy passes to transact.
		 */
		static final int TRANSACTION_onSatelliteInfoChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

		private static class Proxy implements SatelliteListener {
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
			public void onSatelliteInfoChanged(SatelliteInfoArray satelliteInfoArray) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// With the flag, a null array reaches the remote side as null instead of
					// failing to marshal.
					if ((satelliteInfoArray != null)) {
						_data.writeInt(1);
						satelliteInfoArray.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onSatelliteInfoChanged, _data, _reply, 0);
					// Exceptions thrown by the remote implementation resurface here.
					_reply.readException();
				} finally {
					// Recycling in finally returns both Parcels even if the call fails.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
