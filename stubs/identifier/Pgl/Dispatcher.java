/*
 * Stand-in for the string-protection runtime: every call returns the same placeholder text.
 * It decodes nothing.
 */
package identifier.Pgl;

public final class Dispatcher {
   public static final String PLACEHOLDER = "protected-string";

   private Dispatcher() {
   }

   public static Object invoke(int id, int index, long seed, String text, byte[] data) {
      return PLACEHOLDER;
   }
}
