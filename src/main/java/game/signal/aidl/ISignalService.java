/*
 * Binder plumbing for the signal service: Stub unpacks each incoming transaction and calls the
 * implementation, while Proxy packs a caller's arguments and waits for the reply. Both sides must
 * agree on the descriptor, the transaction numbers and the order of values in each parcel. Unlike
 * ILogListener, every call here is synchronous, and a remote exception is carried back through the
 * reply.
 */
package game.signal.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The Java that aidl generates for the games app's signal service. */
public interface ISignalService extends android.os.IInterface {
   int getServerVersionCode() throws RemoteException;

   boolean getSupport() throws RemoteException;

   void sendInfo(String gameId, String json) throws RemoteException;

   void registerListener(ILogListener listener) throws RemoteException;

   void unregisterListener(ILogListener listener) throws RemoteException;

   abstract class Stub extends android.os.Binder implements ISignalService {
      private static final String DESCRIPTOR = "game.signal.aidl.ISignalService";
      /**
       * Codes run one by one from FIRST_CALL_TRANSACTION in declaration order; renumbering one
       * side alone sends calls to the wrong method.
       */
      static final int TRANSACTION_getServerVersionCode = IBinder.FIRST_CALL_TRANSACTION;
      static final int TRANSACTION_getSupport = IBinder.FIRST_CALL_TRANSACTION + 1;
      static final int TRANSACTION_sendInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
      static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 3;
      static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 4;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Returns null for null, the Stub itself when the binder lives in this process, and
       * otherwise a Proxy over the remote binder.
       */
      public static ISignalService asInterface(IBinder obj) {
         if (obj == null) return null;
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (iin instanceof ISignalService) return (ISignalService) iin;
         return new Proxy(obj);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch (code) {
            case TRANSACTION_getServerVersionCode:
               // Every case checks the interface token first, so a parcel written for another
               // interface is rejected before any value is read.
               data.enforceInterface(DESCRIPTOR);
               int version = getServerVersionCode();
               // writeNoException goes ahead of the result, because Proxy calls readException
               // before reading the int.
               reply.writeNoException();
               reply.writeInt(version);
               return true;
            case TRANSACTION_getSupport:
               data.enforceInterface(DESCRIPTOR);
               boolean support = getSupport();
               reply.writeNoException();
               reply.writeInt(support ? 1 : 0);
               return true;
            case TRANSACTION_sendInfo:
               data.enforceInterface(DESCRIPTOR);
               sendInfo(data.readString(), data.readString());
               reply.writeNoException();
               return true;
            case TRANSACTION_registerListener:
               data.enforceInterface(DESCRIPTOR);
               // The listener arrives as a binder and is turned back into an ILogListener, which
               // is a Proxy when it lives in another process.
               registerListener(ILogListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case TRANSACTION_unregisterListener:
               data.enforceInterface(DESCRIPTOR);
               unregisterListener(ILogListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements ISignalService {
         private final IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return remote;
         }

         /**
          * Writes the token, then each argument in order: an ILogListener as its binder, anything
          * else as a String. Flags 0 make transact wait for the reply, and readException rethrows
          * what the service threw. data is recycled here, but the returned reply belongs to the
          * caller, who must recycle it.
          */
         private Parcel call(int code, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               for (Object arg : args) {
                  if (arg instanceof ILogListener) data.writeStrongBinder(((ILogListener) arg).asBinder());
                  else data.writeString((String) arg);
               }
               remote.transact(code, data, reply, 0);
               reply.readException();
               return reply;
            } finally {
               data.recycle();
            }
         }

         @Override
         public int getServerVersionCode() throws RemoteException {
            Parcel reply = call(TRANSACTION_getServerVersionCode);
            try {
               return reply.readInt();
            } finally {
               reply.recycle();
            }
         }

         @Override
         public boolean getSupport() throws RemoteException {
            Parcel reply = call(TRANSACTION_getSupport);
            try {
               // Nonzero is true, mirroring writeInt(support ? 1 : 0) in Stub.
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
            }
         }

         @Override
         public void sendInfo(String gameId, String json) throws RemoteException {
            // The void calls get their remote exception check inside call, then only recycle the
            // reply.
            call(TRANSACTION_sendInfo, gameId, json).recycle();
         }

         @Override
         public void registerListener(ILogListener listener) throws RemoteException {
            call(TRANSACTION_registerListener, listener).recycle();
         }

         @Override
         public void unregisterListener(ILogListener listener) throws RemoteException {
            call(TRANSACTION_unregisterListener, listener).recycle();
         }
      }
   }
}
