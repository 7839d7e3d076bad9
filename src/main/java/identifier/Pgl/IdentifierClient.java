/*
 * Fetches an identifier string from another app's bound service over raw Binder calls.
 * fetchIdentifier must run off the main thread. It binds, sleeps three seconds so the
 * ServiceConnection can store an IdentifierService in the volatile service field, then calls
 * queryIdentifier and unbinds. queryIdentifier sends this app's package name, a lazily cached hex
 * digest of its first signing certificate and a key in one transaction, and returns the reply
 * string or null on failure.
 */
package identifier.Pgl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.Objects;

public class IdentifierClient {
   private final Context context;

   /**
    * Written by the connection callbacks and read by fetchIdentifier on a worker thread, hence
    * volatile. It is null until connected and after a disconnect.
    */
   private volatile IdentifierService service;

   /**
    * Cached hex digest of the signing certificate. It stays null when computing it fails, so the
    * next query tries again.
    */
   private String signatureHash;

   ServiceConnection connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder binder) {
         IdentifierClient.this.service = new IdentifierService(binder);
      }

      public void onServiceDisconnected(ComponentName name) {
         IdentifierClient.this.service = null;
      }
   };

   public IdentifierClient(Context context) {
      String ignored = (String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]);
      this.context = context;
   }

   private String queryIdentifier(IdentifierService identifierService, String key) {
      String packageName = this.context.getPackageName();
      if (this.signatureHash == null) {
         Signature[] signatures = null;
         try {
            signatures = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
         } catch (Exception e) {
         }
         String hash;
         if (signatures != null && signatures.length > 0) {
            byte[] certificate = signatures[0].toByteArray();
            try {
               // The algorithm name comes from Dispatcher.invoke. Any exception, including an
               // unknown algorithm, leaves the hash null, and the query is still sent with a null
               // hash string.
               MessageDigest digest = MessageDigest.getInstance((String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]));
               if (digest != null) {
                  byte[] hashBytes = digest.digest(certificate);
                  StringBuilder builder = new StringBuilder();
                  // two lowercase hex digits per byte
                  for (byte value : hashBytes) {
                     // OR-ing 0x100 forces three hex digits so the substring keeps a leading zero:
                     // byte 0x0A gives 0x10A, "10a", then "0a"; byte -1 gives 0x1FF, then "ff".
                     builder.append(Integer.toHexString(value & 0xFF | 0x100).substring(1, 3));
                  }
                  hash = builder.toString();
               } else {
                  hash = null;
               }
            } catch (Exception e) {
               hash = null;
            }
         } else {
            hash = null;
         }
         this.signatureHash = hash;
      }
      String hash = this.signatureHash;
      Objects.requireNonNull(identifierService);
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      String result;
      try {
         // The field order must match what the remote side reads: interface token, package name,
         // hash, key.
         data.writeInterfaceToken((String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]));
         data.writeString(packageName);
         data.writeString(hash);
         data.writeString(key);
         identifierService.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
         // Rethrows an exception reported by the remote side, and the catch below turns it into a
         // null result.
         reply.readException();
         result = reply.readString();
      } catch (Exception e) {
         String ignored = (String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]);
         result = null;
      } finally {
         // Both parcels are recycled on every path, including failure.
         data.recycle();
         reply.recycle();
      }
      return result;
   }

   public String fetchIdentifier(IdentifierHelper.Callback callback) {
      // Service connection callbacks arrive on the main thread, so sleeping there would keep
      // service null. The main thread is therefore rejected outright.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         throw new IllegalStateException((String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]));
      }
      Intent intent = new Intent();
      ComponentName component = new ComponentName((String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]), (String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]));
      intent.setComponent(component);
      intent.setAction((String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]));
      String identifier = null;
      boolean bound = false;
      boolean failed = false;
      bindAttempt: {
         boolean bindResult;
         try {
            bindResult = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
         } catch (Throwable e) {
            break bindAttempt;
         }
         if (bindResult) {
            try {
               // give the service time to connect
               try {
                  // This is a fixed wait with no early exit. If the service is still unconnected
                  // afterwards, the result is null and the callback is not called.
                  SystemClock.sleep(3000L);
               } catch (Exception e) {
               }
               IdentifierService currentService = this.service;
               if (currentService != null) {
                  identifier = queryIdentifier(currentService, (String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]));
                  if (callback != null)
                     callback.onResult(identifier);
               }
               // Set only after the query and callback finish without throwing. A throw instead
               // sets failed and leaves the labeled block.
               bound = true;
            } catch (Throwable e) {
               failed = true;
               break bindAttempt;
            }
         }
         if (bound)
            this.context.unbindService(this.connection);
         // Reached when binding returned false, which means nothing to unbind and a null result,
         // or when the query path completed.
         return identifier;
      }

      try {
         String ignored = (String) Dispatcher.invoke(16777217, 0, 0L, "", new byte[0]);
      } catch (Throwable e) {
         if (failed)
            this.context.unbindService(this.connection);
         throw e;
      }
      // Here either bindService threw, so nothing is bound and null is returned, or the query path
      // threw, so the connection is unbound before returning any identifier already read.
      if (!failed)
         return identifier;
      this.context.unbindService(this.connection);
      return identifier;
   }
}
