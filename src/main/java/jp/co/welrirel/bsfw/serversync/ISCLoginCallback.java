/*
 * Defines the callbacks a login flow uses to report start, progress, messages, completion, failure
 * and a result code, and carries them across processes through Android Binder. A holder of an
 * IBinder gets an ISCLoginCallback from Stub.asInterface: a local object is returned as it is, and
 * a remote one is wrapped in Proxy. Proxy writes the interface token and the arguments into a
 * Parcel and sends a one-way transaction. On the receiving side Stub.onTransact checks the token,
 * reads the arguments in the same order and calls the matching method of the subclass. DefaultImpl
 * supplies empty methods for a receiver that ignores every notification.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>
 * ログイン処理のコールバック。
 * </p>
 * 
 */
public interface ISCLoginCallback extends IInterface {
    /**
     * Interface token that Proxy writes before every call and Stub checks on receipt; both ends
     * must use the same string, or enforceInterface rejects the transaction.
     */
    String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.ISCLoginCallback";

    /**
     * @brief ログイン処理を開始したことを通知する。
     * 
     * @throws RemoteException
     *             ログイン処理を開始したことを通知した時、リモートサービスで例外が発生した場合にthrowする。
     */
    void onStart() throws RemoteException;

    /**
     * @brief ログイン処理が進行したことを通知する。
     * 
     * @throws RemoteException
     *             ログイン処理が進行したことを通知した時、リモートサービスで例外が発生した場合にthrowする。
     */
    void onProgress(String message, int percent) throws RemoteException;

    /**
     * @brief ログイン処理のメッセージを通知する。
     * 
     * @throws RemoteException
     *             ログイン処理のメッセージを通知した時、リモートサービスで例外が発生した場合にthrowする。
     */
    void onMessage(String msg) throws RemoteException;

    /**
     * @brief ログイン処理が完了したことを通知する。
     * 
     * @throws RemoteException
     *             ログイン処理が完了したことを通知した時、リモートサービスで例外が発生した場合にthrowする。
     */
    void onFinish() throws RemoteException;

    /**
     * @brief ログイン処理のエラーを通知する。
     * 
     * @throws RemoteException
     *             ログイン処理のエラーを通知した時、リモートサービスで例外が発生した場合にthrowする。
     */
    void onFailure(String msg) throws RemoteException;

    /**
     * @brief ログイン処理の返却コードを通知する。
     * 
     * @throws RemoteException
     *             ログイン処理の返却コードを通知した時、リモートサービスで例外が発生した場合にthrowする。
     */
    void onCode(int code) throws RemoteException;

    /**
     * Every callback does nothing, and asBinder returns null, so this object has no Binder to hand
     * to another process.
     */
    public class DefaultImpl implements jp.co.welrirel.bsfw.serversync.ISCLoginCallback {
        /**
         * @brief ログイン処理を開始したことを通知する。
         * 
         * @throws RemoteException
         *             ログイン処理を開始したことを通知した時、リモートサービスで例外が発生した場合にthrowする。
         */
        @Override
        public void onStart() throws android.os.RemoteException {
        }

        /**
         * @brief ログイン処理が進行したことを通知する。
         * 
         * @throws RemoteException
         *             ログイン処理が進行したことを通知した時、リモートサービスで例外が発生した場合にthrowする。
         */
        @Override
        public void onProgress(String message, int percent) throws android.os.RemoteException {
        }

        /**
         * @brief ログイン処理のメッセージを通知する。
         * 
         * @throws RemoteException
         *             ログイン処理のメッセージを通知した時、リモートサービスで例外が発生した場合にthrowする。
         */
        @Override
        public void onMessage(String msg) throws android.os.RemoteException {
        }

        /**
         * @brief ログイン処理が完了したことを通知する。
         * 
         * @throws RemoteException
         *             ログイン処理が完了したことを通知した時、リモートサービスで例外が発生した場合にthrowする。
         */
        @Override
        public void onFinish() throws android.os.RemoteException {
        }

        /**
         * @brief ログイン処理のエラーを通知する。
         * 
         * @throws RemoteException
         *             ログイン処理のエラーを通知した時、リモートサービスで例外が発生した場合にthrowする。
         */
        @Override
        public void onFailure(String message) throws android.os.RemoteException {
        }

        /**
         * @brief ログイン処理の返却コードを通知する。
         * 
         */
        @Override
        public void onCode(int result) throws android.os.RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Receiving side: a subclass implements the six callbacks, and Binder delivers incoming
     * transactions to onTransact, which dispatches to them.
     */
    public abstract class Stub extends Binder implements ISCLoginCallback {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so callers in the same process invoke it directly without Parcel
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.welrirel.bsfw.serversync.ISCLoginCallback interface,
         * generating a proxy if needed.
         */
        public static ISCLoginCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the registered object only when the binder belongs to
            // this process; otherwise calls must travel through a Proxy over the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISCLoginCallback))) {
                return ((ISCLoginCallback) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Returns the native [#IBinder] object that is being used to communicate with the service.
         * 
         * @return The native [#IBinder] object, or null if it does not exist
         */

        @Override
        public IBinder asBinder() {
            // The stub is its own Binder, so passing it to another process exposes this object as
            // the callee.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The first switch answers INTERFACE_TRANSACTION with the descriptor, and for every
            // user call code it checks the token at the head of data; enforceInterface throws on a
            // mismatch, so no callback runs.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                        data.enforceInterface(DESCRIPTOR);
                    }
                    break;
                }

            }
            // Each case reads arguments in exactly the order Proxy wrote them; for example,
            // onProgress reads the string and then the int, and swapping either side would misread
            // the Parcel. No reply is written because Proxy sends every call one-way with a null
            // reply.
            switch (code) {
                case TRANSACTION_onStart: {
                    onStart();
                    break;
                }
                case TRANSACTION_onProgress: {
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    onProgress(arg0, arg1);
                    break;
                }
                case TRANSACTION_onMessage: {
                    String arg0 = data.readString();
                    onMessage(arg0);
                    break;
                }
                case TRANSACTION_onFinish: {
                    onFinish();
                    break;
                }
                case TRANSACTION_onFailure: {
                    String arg0 = data.readString();
                    onFailure(arg0);
                    break;
                }
                case TRANSACTION_onCode: {
                    int result = data.readInt();
                    onCode(result);
                    break;
                }
                // Codes not listed, such as ping or dump, fall back to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        /**
         * Proxy implementation stub.
         */
        private static class Proxy implements ISCLoginCallback {
            /**
             * The remote binder that every call goes through; asBinder returns it so the proxy can
             * be passed on again.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Not part of ISCLoginCallback; it returns the same token that each call writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 1 is IBinder.FLAG_ONEWAY: transact returns without waiting for the
                    // callee, no reply Parcel is used, and an exception thrown inside the callee's
                    // method is not reported back here.
                    this.remote.transact(ISCLoginCallback.Stub.TRANSACTION_onStart, _data, null, 1);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws, for example because the remote process has died.
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(String message, int percent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Token, then string, then int: this order must match the reads in onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    _data.writeInt(percent);
                    this.remote.transact(ISCLoginCallback.Stub.TRANSACTION_onProgress, _data, null,
                            1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    this.remote.transact(ISCLoginCallback.Stub.TRANSACTION_onMessage, _data, null,
                            1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFinish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(ISCLoginCallback.Stub.TRANSACTION_onFinish, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    this.remote.transact(ISCLoginCallback.Stub.TRANSACTION_onFailure, _data, null,
                            1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCode(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the int is sent; Stub reads it back with readInt before calling onCode.
                    _data.writeInt(result);
                    this.remote.transact(TRANSACTION_onCode, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow the order of
         * declaration; both ends must agree on them, or a peer using different numbers would run
         * the wrong method.
         */
        static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onCode = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onFailure = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }

}
