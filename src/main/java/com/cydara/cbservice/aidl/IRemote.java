package com.cydara.cbservice.aidl;

public interface IRemote extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements com.cydara.cbservice.aidl.IRemote {
        private static final java.lang.String DESCRIPTOR = "com.cydara.cbservice.aidl.IRemote";

        public Stub() {
            this.attachInterface(this, "com.cydara.cbservice.aidl.IRemote");
        }

        public static com.cydara.cbservice.aidl.IRemote asInterface(android.os.IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A binder from this process returns the stub itself, so calls skip parceling. A
            // foreign binder gets wrapped in a Proxy.
            android.os.IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.cydara.cbservice.aidl.IRemote");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof com.cydara.cbservice.aidl.IRemote)) {
                return new com.cydara.cbservice.aidl.IRemote.Stub.Proxy(iBinder);
            }
            return (com.cydara.cbservice.aidl.IRemote) iInterfaceQueryLocalInterface;
        }

        /**
         * These codes must match the numbers the Proxy passes to transact.
         */
        static final int TRANSACTION_fwCommand = 3;
        static final int TRANSACTION_getString = 1;
        static final int TRANSACTION_setString = 2;

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, android.os.Parcel parcel, android.os.Parcel parcel2, int i2) throws android.os.RemoteException {
            // The codes are tested as 1, 2 and 3. Anything else goes to the framework's handler.
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        // This is the framework's interface-query code. The reply is only the
                        // descriptor string.
                        if (i != 1598968902) {
                            return super.onTransact(i, parcel, parcel2, i2);
                        }
                        parcel2.writeString("com.cydara.cbservice.aidl.IRemote");
                        return true;
                    }
                    // Rejects calls whose interface token is not this descriptor.
                    parcel.enforceInterface("com.cydara.cbservice.aidl.IRemote");
                    java.lang.String _result = this.fwCommand(parcel.readString());
                    // Written before the result so that the Proxy's readException succeeds and the
                    // result is read next.
                    parcel2.writeNoException();
                    parcel2.writeString(_result);
                    return true;
                }
                parcel.enforceInterface("com.cydara.cbservice.aidl.IRemote");
                // Key is read before Value, the same order setString writes them.
                boolean _result2 = this.setString(parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                // Booleans travel as ints: 1 for true, 0 for false.
                parcel2.writeInt(_result2 ? 1 : 0);
                return true;
            }
            parcel.enforceInterface("com.cydara.cbservice.aidl.IRemote");
            java.lang.String _result3 = this.getString(parcel.readString());
            parcel2.writeNoException();
            parcel2.writeString(_result3);
            return true;
        }

        private static class Proxy implements com.cydara.cbservice.aidl.IRemote {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder iBinder) {
                this.mRemote = iBinder;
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
                    // A flags value of 0 makes this a two-way call that waits for the reply.
                    this.mRemote.transact(1, _data, _reply, 0);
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
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true.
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
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    java.lang.String getString(java.lang.String Key) throws android.os.RemoteException;
    boolean setString(java.lang.String Key, java.lang.String Value) throws android.os.RemoteException;
    java.lang.String fwCommand(java.lang.String cmd) throws android.os.RemoteException;
}
