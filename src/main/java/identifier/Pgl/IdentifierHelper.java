package identifier.Pgl;

/**
 * Only a holder for the Callback type; it has no members of its own.
 */
public class IdentifierHelper {
   /** Receives the identifier that {@link IdentifierClient#fetchIdentifier} fetched. */
   public interface Callback {
      void onResult(String identifier);
   }
}
