/*
 * Carries a log state change across processes through Binder. Stub is what a listener implements;
 * Proxy is what a caller holds to reach a listener elsewhere. Proxy writes the two booleans as
 * ints in the order Stub reads them. The call is one-way, so the sender never waits or hears of a
 * failure.
 */
package game.signal.aidl;

/** The Java that aidl generates for the signal service's log listener. */
public interface ILogListener extends android.os.IInterface {
   void onLogStateChange(boolean isQELogOn, boolean isQELogOnMTK) throws android.os.RemoteException;

   abstract class Stub extends android.os.Binder implements ILogListener {
      private static final String DESCRIPTOR = "game.signal.aidl.ILogListener";
      static final int TRANSACTION_onLogStateChange = android.os.IBinder.FIRST_CALL_TRANSACTION;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null gives null. A binder in this process yields the Stub itself, with no parceling; any
       * other binder is wrapped in a Proxy.
       */
      public static ILogListener asInterface(android.os.IBinder obj) {
         if (obj == null) return null;
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (iin instanceof ILogListener) return (ILogListener) iin;
         return new Proxy(obj);
      }

      @Override
      public android.os.IBinder asBinder() {
         return this;
      }

      @Override
      protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws android.os.RemoteException {
         if (code == TRANSACTION_onLogStateChange) {
            data.enforceInterface(DESCRIPTOR);
            // Reads the two ints in the order Proxy wrote them; any nonzero value means true.
            onLogStateChange(data.readInt() != 0, data.readInt() != 0);
            return true;
         }
         return super.onTransact(code, data, reply, flags);
      }

      private static class Proxy implements ILogListener {
         private final android.os.IBinder remote;

         Proxy(android.os.IBinder remote) {
            this.remote = remote;
         }

         @Override
         public android.os.IBinder asBinder() {
            return remote;
         }

         @Override
         public void onLogStateChange(boolean isQELogOn, boolean isQELogOnMTK) throws android.os.RemoteException {
            android.os.Parcel data = android.os.Parcel.obtain();
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(isQELogOn ? 1 : 0);
               data.writeInt(isQELogOnMTK ? 1 : 0);
               // FLAG_ONEWAY with a null reply means transact returns without waiting for the
               // listener, and no remote exception comes back.
               remote.transact(TRANSACTION_onLogStateChange, data, null, android.os.IBinder.FLAG_ONEWAY);
            } finally {
               data.recycle();
            }
         }
      }
   }
}
