package identifier.Pgl;

import android.os.IBinder;

/** The identifier service as bound: holds its binder for the client's transactions. */
public class IdentifierService {
   /**
    * Final and set once in the constructor; every transaction uses this binder.
    */
   public final IBinder binder;

   public IdentifierService(IBinder binder) {
      this.binder = binder;
   }
}
