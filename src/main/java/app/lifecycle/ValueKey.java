/*
 * Value-equality key that wraps an int code, so two keys with equal codes are equal and hash
 * alike.
 */
package app.lifecycle;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class ValueKey {
   public final int code;

   public ValueKey(int code) {
      this.code = code;
   }

   @Override
   public final boolean equals(Object o) {
      if (o != this) {
         if (o instanceof ValueKey) {
            ValueKey other = (ValueKey) o;
            if (this.code != other.code) return false;
            // Both checks compare null with null, so equality rests on code alone.
            if (!Objects.equal(null, null)) return false;
            if (!Objects.equal(null, null)) return false;
            return true;
         }
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Hashes the code together with constants, so keys with the same code get the same hash.
      return Arrays.hashCode(new Object[] { code, Boolean.FALSE, null, null });
   }
}
