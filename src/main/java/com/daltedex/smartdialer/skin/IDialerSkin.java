/*
 * Defines a Binder call, setSkin, that passes a skin package name and an APK name to another
 * component. Stub is the receiving side: a subclass implements setSkin, and onTransact unpacks
 * each incoming parcel and calls it. asInterface gives callers either the local Stub, when the
 * binder is in the same process, or a Proxy that packs each call into a parcel. Proxy and
 * onTransact must write and read the token and both strings in the same order under the same
 * transaction code.
 */
package com.daltedex.smartdialer.skin;

import android.os.IBinder;

public interface IDialerSkin extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.daltedex.smartdialer.skin.IDialerSkin {
        /**
         * Interface token that Proxy writes and enforceInterface checks; both sides must use the
         * identical string or incoming calls are rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.daltedex.smartdialer.skin.IDialerSkin";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.daltedex.smartdialer.skin.IDialerSkin interface,
         * generating a proxy if needed.
         */
        public static com.daltedex.smartdialer.skin.IDialerSkin asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the object registered by attachInterface in the constructor only when the
            // binder lives in this process, so no parceling is needed then.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.daltedex.smartdialer.skin.IDialerSkin))) {
                return ((com.daltedex.smartdialer.skin.IDialerSkin) iin);
            }
            return new com.daltedex.smartdialer.skin.IDialerSkin.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setSkin: {
                    // Arguments are read in the order Proxy writes them: package name first, then
                    // APK name.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.setSkin(_arg0, _arg1);
                    // Marks the reply as successful, so Proxy's readException has nothing to
                    // rethrow.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.daltedex.smartdialer.skin.IDialerSkin {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setSkin(java.lang.String skinPackageName, java.lang.String apkName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(skinPackageName);
                    _data.writeString(apkName);
                    // Flags 0 makes this a two-way call that blocks until the remote setSkin
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_setSkin, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both pooled parcels are returned in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_setSkin = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void setSkin(java.lang.String skinPackageName, java.lang.String apkName) throws android.os.RemoteException;
}
