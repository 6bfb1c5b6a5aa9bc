/*
 * Makes an IResultCallback binder Parcelable so that a result code and Bundle can travel back to
 * the object that wrote it. writeToParcel creates a ReceiverStub on first use and writes its
 * binder. The parcel constructor reads that binder back through asInterface. When the binder's
 * onReceiveResult runs, ReceiverStub posts a ResultRunnable to mHandler if one is set, or else
 * calls onReceiveResult directly on the calling thread.
 */
package app.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };

    final boolean mIsLocal;
    final Handler mHandler;
    /**
     * Null until writeToParcel creates a ReceiverStub, unless the parcel constructor has filled it
     * with the binder that was read.
     */
    IResultCallback mReceiver;

    class ReceiverStub extends IResultCallback.Stub {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (ResultReceiver.this.mHandler != null) {
                ResultReceiver.this.mHandler.post(ResultReceiver.this.new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultRunnable implements Runnable {

        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    ResultReceiver(Parcel parcel) {
        mIsLocal = false;
        mHandler = null;
        // The parcel holds only the binder written by writeToParcel; in the same process
        // asInterface returns the original Stub itself.
        mReceiver = IResultCallback.Stub.asInterface(parcel.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock stops two concurrent writes from each creating a ReceiverStub, so every parcel
        // carries the same binder.
        synchronized (this) {
            if (mReceiver == null) {
                mReceiver = new ReceiverStub();
            }
            dest.writeStrongBinder(mReceiver.asBinder());
        }
    }

    /**
     * The body is empty, so a result is dropped unless a subclass overrides this method.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {

    }
}
