/*
 * Immutable pair of a library name and a version string with value equality, so equal pairs
 * collapse into one entry in hash sets.
 */
package versioning;

import app.core.StringConcat;

public final class LibraryVersion {
   public final String libraryName;
   public final String version;

   public LibraryVersion(String libraryName, String version) {
      this.libraryName = libraryName;
      if (version != null) {
         // A null version fails here, at construction, instead of later in equals or hashCode.
         this.version = version;
      } else {
         throw new NullPointerException("Null version");
      }
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else {
         if (other instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion)other;
            // Two instances are equal only when both name and version match as strings.
            if (this.libraryName.equals(that.libraryName) && this.version.equals(that.version)) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public int hashCode() {
      // Mixes both fields with the 1000003 multiplier, so objects that equals treats as equal hash
      // alike.
      return ((1000003 ^ this.libraryName.hashCode()) * 1000003) ^ this.version.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("LibraryVersion{libraryName=");
      builder.append(this.libraryName);
      builder.append(", version=");
      return StringConcat.joinParts(builder, this.version, "}");
   }
}
