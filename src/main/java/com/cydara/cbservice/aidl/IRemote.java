/*
 * Defines a binder interface with three string-based calls: read a value by key, store a key and
 * value, and send a command string that returns a reply. Callers obtain an implementation through
 * Stub.asInterface, which returns the local object in the same process and otherwise a Proxy that
 * packs the arguments into a Parcel and calls transact. On the receiving side, Stub.onTransact
 * unpacks each call by its transaction code, invokes the matching abstract method and writes the
 * result back. Both sides must therefore keep the same codes, descriptor and argument order.
 */
package com.cydara.cbservice.aidl;

public interface IRemote extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements com.cydara.cbservice.aidl.IRemote {
        /**
         * Every Proxy call writes the descriptor as an interface token, and enforceInterface
         * checks it in onTransact, so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.cydara.cbservice.aidl.IRemote";

        public Stub() {
            // Attaching registers this object under the descriptor, which is what lets
            // queryLocalInterface in asInterface find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.cydara.cbservice.aidl.IRemote asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // No local object, or one of another type, means the binder lives elsewhere, so calls
            // go through a Proxy that marshals them.
            if (localInterface == null || !(localInterface instanceof com.cydara.cbservice.aidl.IRemote)) {
                return new com.cydara.cbservice.aidl.IRemote.Stub.Proxy(binder);
            }
            return (com.cydara.cbservice.aidl.IRemote) localInterface;
        }

        /**
         * The Proxy's transact calls and the tests in onTransact share these codes; changing one
         * side alone sends a call to the wrong method.
         */
        static final int TRANSACTION_fwCommand = 3;
        static final int TRANSACTION_getString = 1;
        static final int TRANSACTION_setString = 2;

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // The codes are tested as getString, setString and fwCommand. Anything else goes to the
            // framework's handler.
            if (code != TRANSACTION_getString) {
                if (code != TRANSACTION_setString) {
                    if (code != TRANSACTION_fwCommand) {
                        // INTERFACE_TRANSACTION is the framework's descriptor query; the reply
                        // holds just the descriptor, with no exception header.
                        if (code != INTERFACE_TRANSACTION) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.fwCommand(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order the Proxy wrote them: key first, then value.
                boolean _result2 = this.setString(data.readString(), data.readString());
                reply.writeNoException();
                // The boolean travels as an int, 1 for true and 0 for false, and the Proxy treats
                // any nonzero value as true.
                reply.writeInt(_result2 ? 1 : 0);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            java.lang.String _result3 = this.getString(data.readString());
            reply.writeNoException();
            reply.writeString(_result3);
            return true;
        }

        private static class Proxy implements com.cydara.cbservice.aidl.IRemote {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return com.cydara.cbservice.aidl.IRemote.Stub.DESCRIPTOR;
            }

            @Override
            public java.lang.String getString(java.lang.String Key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(com.cydara.cbservice.aidl.IRemote.Stub.DESCRIPTOR);
                    _data.writeString(Key);
                    this.mRemote.transact(Stub.TRANSACTION_getString, _data, _reply, 0);
                    // readException rethrows an exception that the remote side recorded in the
                    // reply, before any result is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setString(java.lang.String Key, java.lang.String Value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(com.cydara.cbservice.aidl.IRemote.Stub.DESCRIPTOR);
                    _data.writeString(Key);
                    _data.writeString(Value);
                    this.mRemote.transact(Stub.TRANSACTION_setString, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String fwCommand(java.lang.String cmd) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(com.cydara.cbservice.aidl.IRemote.Stub.DESCRIPTOR);
                    _data.writeString(cmd);
                    this.mRemote.transact(Stub.TRANSACTION_fwCommand, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implementations provide these three calls, which run on the receiving side when onTransact
     * dispatches a matching code.
     */
    java.lang.String getString(java.lang.String Key) throws android.os.RemoteException;
    boolean setString(java.lang.String Key, java.lang.String Value) throws android.os.RemoteException;
    java.lang.String fwCommand(java.lang.String cmd) throws android.os.RemoteException;
}
