/*
 * Defines a one-method Binder interface that delivers an int result code and an optional Bundle,
 * with a Stub that receives calls and a Proxy that sends them. A caller turns an IBinder into an
 * IResultCallback through asInterface. A binder from the same process yields the local Stub
 * directly, and any other binder is wrapped in a Proxy. The Proxy writes the descriptor token, the
 * code, a 1/0 presence flag and then the Bundle into a Parcel and sends it one-way.
 * Stub.onTransact reads the same fields in the same order and calls the abstract onReceiveResult.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultCallback extends IInterface {
    public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;

    public static abstract class Stub extends Binder implements IResultCallback {
        /**
         * Both ends must use this exact token: the Proxy writes it, onTransact checks it with
         * enforceInterface, and queryLocalInterface finds the local Stub by it.
         */
        private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // Only a Stub in this process registered under DESCRIPTOR is returned as is, so local
            // calls skip Parcel marshalling entirely.
            if (iin != null && iin instanceof IResultCallback) {
                return (IResultCallback)iin;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_ONRECEIVERESULT:
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    // The leading int says whether a Bundle follows; zero gives null, matching the
                    // 0 the Proxy writes for a null Bundle, so the two reads must stay in this
                    // order.
                    Bundle resultData = 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onReceiveResult(resultCode, resultData);
                    return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IResultCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            // Writes the call in the same layout that onTransact reads
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, which is
                    // why no reply Parcel is passed.
                    mRemote.transact(TRANSACTION_ONRECEIVERESULT, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel goes back to the pool whether or not transact throws.
                    data.recycle();
                }
            }
        }

        /**
         * The Proxy sends this code and onTransact matches it, so both ends must agree on it.
         */
        static final int TRANSACTION_ONRECEIVERESULT = IBinder.FIRST_CALL_TRANSACTION;
    }
}
