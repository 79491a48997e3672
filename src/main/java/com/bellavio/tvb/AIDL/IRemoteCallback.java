/*
 * Carries two callback calls across a Binder boundary, one with a boolean argument and one with
 * none. On the calling side, asInterface returns either the local object or a Proxy. The Proxy
 * writes the descriptor token and any argument into a Parcel and sends it with a transaction code.
 * On the receiving side, Stub.onTransact checks the token, reads the argument back in the same
 * order and invokes the abstract method that the concrete subclass implements. Proxy and Stub must
 * agree on both the descriptor string and the transaction codes.
 */
package com.bellavio.tvb.AIDL;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCallback extends IInterface {
	public static abstract class Stub extends Binder implements
			IRemoteCallback {
		private static final String DESCRIPTOR = "com.bellavio.tvb.AIDL.IRemoteCallback";
		/**
		 * Transaction codes shared by Proxy and onTransact; changing one side only would route
		 * calls to the wrong method.
		 */
		static final int TRANSACTION_callBackStart = 2;
		static final int TRANSACTION_receiveFromService = 1;

		public Stub() {
			attachInterface(this, "com.bellavio.tvb.AIDL.IRemoteCallback");
		}

		/**
		 * Returns null for a null binder, the object itself when queryLocalInterface finds it
		 * attached in this process, and otherwise a Proxy that marshals each call.
		 */
		public static IRemoteCallback asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface localInterface = binder
					.queryLocalInterface("com.bellavio.tvb.AIDL.IRemoteCallback");
			if ((localInterface != null)
					&& ((localInterface instanceof IRemoteCallback)))
				return (IRemoteCallback) localInterface;
			return new IRemoteCallback.Stub.Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply,
						flags);
			// Answers descriptor queries.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.bellavio.tvb.AIDL.IRemoteCallback");
				return true;
			case TRANSACTION_receiveFromService:
				data.enforceInterface("com.bellavio.tvb.AIDL.IRemoteCallback");
				// The boolean travels as an int, and any nonzero value, not just 1, becomes true.
				boolean value = false;
				if (data.readInt() != 0)
					value = true;
				receiveFromService(value);
				reply.writeNoException();
				return true;
			// callBackStart leaves the switch and is handled by the statements after it.
			case TRANSACTION_callBackStart:
			}
			data.enforceInterface("com.bellavio.tvb.AIDL.IRemoteCallback");
			callBackStart();
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IRemoteCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void callBackStart() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.bellavio.tvb.AIDL.IRemoteCallback");
					mRemote.transact(Stub.TRANSACTION_callBackStart, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return "com.bellavio.tvb.AIDL.IRemoteCallback";
			}

			public void receiveFromService(boolean flag)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.bellavio.tvb.AIDL.IRemoteCallback");
					data.writeInt(flag ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_receiveFromService, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public abstract void receiveFromService(boolean flag) throws RemoteException;

	public abstract void callBackStart() throws RemoteException;
}
