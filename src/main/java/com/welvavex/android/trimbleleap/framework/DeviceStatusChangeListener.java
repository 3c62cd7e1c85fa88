/*
 * Defines a Binder interface with a single callback, onDeviceStatusChanged, plus the Stub and
 * Proxy pair that carry it between processes. A holder of an IBinder calls Stub.asInterface. It
 * gets the Stub itself when that Stub lives in the same process, and otherwise gets a Proxy that
 * writes the DeviceStatus into a Parcel and calls transact. On the receiving side, Stub.onTransact
 * reads the Parcel and calls the implementation. Both ends must agree on the descriptor, the
 * transaction code and the presence flag written before the object.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceStatusChangeListener extends IInterface {
	public void onDeviceStatusChanged(DeviceStatus deviceStatus) throws RemoteException;

	public abstract static class Stub extends Binder implements DeviceStatusChangeListener {
		/**
		 * The Proxy writes this token, and enforceInterface checks it, so it must be identical on
		 * both ends.
		 */
		private static final String DESCRIPTOR = "com.welvavex.android.trimbleleap.framework.IDeviceStatusChangeListener";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.welvavex.android.trimbleleap.framework.IDeviceStatusChangeListener
		 * interface, generating a proxy if needed.
		 */
		public static DeviceStatusChangeListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null local interface means the binder belongs to this process, so calls go
			// straight to the object without marshalling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof DeviceStatusChangeListener))) {
				return ((DeviceStatusChangeListener) iin);
			}
			return new DeviceStatusChangeListener.Stub.Proxy(obj);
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
			case TRANSACTION_onDeviceStatusChanged: {
				data.enforceInterface(DESCRIPTOR);
				DeviceStatus arg0;
				// The Proxy writes 1 before a DeviceStatus and 0 for null, so a null status
				// arrives as a null argument.
				if ((0 != data.readInt())) {
					arg0 = DeviceStatus.CREATOR.createFromParcel(data);
				}
				else {
					arg0 = null;
				}
				this.onDeviceStatusChanged(arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Any other code falls through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * This is the only method code; the Proxy sends this same value.
		 */
		static final int TRANSACTION_onDeviceStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

		private static class Proxy implements DeviceStatusChangeListener {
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
			public void onDeviceStatusChanged(DeviceStatus deviceStatus) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((deviceStatus != null)) {
						_data.writeInt(1);
						deviceStatus.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDeviceStatusChanged, _data, _reply, 0);
					// An exception reported by the remote implementation is rethrown here on the
					// calling side.
					_reply.readException();
				} finally {
					// Both pooled Parcels go back in finally, even when transact or readException
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
