/*
 * Lets a client ask a remote text-to-speech service to speak a string, stop, and register or
 * unregister an IRemoteCallback, all over Binder. A client gets an implementation through
 * asInterface. A Proxy writes the descriptor token and arguments into a Parcel, sends them with
 * one of four transaction codes and rethrows any exception the reply reports. On the service side,
 * Stub.onTransact verifies the token, reads arguments in the order Proxy wrote them and calls the
 * abstract method of the service's subclass. Callbacks cross as binders and are rewrapped with
 * IRemoteCallback.Stub.asInterface, so the service receives an object it can call back through.
 */
package com.bellavio.tvb.AIDL;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceTTS extends IInterface {
	public static abstract class Stub extends Binder implements
			IRemoteServiceTTS {
		private static final String DESCRIPTOR = "com.bellavio.tvb.AIDL.IRemoteServiceTTS";
		/**
		 * Codes 1 to 4 must stay identical in Proxy and onTransact; each selects one method.
		 */
		static final int TRANSACTION_registerCallback = 3;
		static final int TRANSACTION_speakTTS = 1;
		static final int TRANSACTION_stopTTS = 2;
		static final int TRANSACTION_unregisterCallback = 4;

		public Stub() {
			attachInterface(this, "com.bellavio.tvb.AIDL.IRemoteServiceTTS");
		}

		public static IRemoteServiceTTS asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface localInterface = binder
					.queryLocalInterface("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
			if ((localInterface != null)
					&& ((localInterface instanceof IRemoteServiceTTS)))
				return (IRemoteServiceTTS) localInterface;
			return new IRemoteServiceTTS.Stub.Proxy(binder);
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
				reply
						.writeString("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
				return true;
			case TRANSACTION_speakTTS:
				data
						.enforceInterface("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
				// A null string written by the Proxy is read back as null, so speakTTS can receive
				// null.
				speakTTS(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_stopTTS:
				data
						.enforceInterface("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
				stopTTS();
				reply.writeNoException();
				return true;
			case TRANSACTION_registerCallback:
				data
						.enforceInterface("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
				// A null binder gives a null callback here, because asInterface returns null for
				// it.
				registerCallback(IRemoteCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			// unregisterCallback leaves the switch and is handled by the statements after it.
			case TRANSACTION_unregisterCallback:
			}
			data.enforceInterface("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
			unregisterCallback(IRemoteCallback.Stub.asInterface(data
					.readStrongBinder()));
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IRemoteServiceTTS {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void registerCallback(IRemoteCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
					// A null callback is sent as a null binder instead of calling asBinder on
					// null.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					// Flags 0 makes this a blocking two-way call: transact returns only after the
					// service has run registerCallback and written its reply.
					mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
					// Rethrows on this thread any exception the service side recorded in the
					// reply; after writeNoException on the Stub side it throws nothing.
					reply.readException();
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void speakTTS(String text) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
					data.writeString(text);
					mRemote.transact(Stub.TRANSACTION_speakTTS, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopTTS() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
					mRemote.transact(Stub.TRANSACTION_stopTTS, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unregisterCallback(IRemoteCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.bellavio.tvb.AIDL.IRemoteServiceTTS");
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return "com.bellavio.tvb.AIDL.IRemoteServiceTTS";
			}
		}
	}

	public abstract void speakTTS(String text) throws RemoteException;

	public abstract void stopTTS() throws RemoteException;

	public abstract void registerCallback(IRemoteCallback callback)
			throws RemoteException;

	public abstract void unregisterCallback(IRemoteCallback callback)
			throws RemoteException;
}
