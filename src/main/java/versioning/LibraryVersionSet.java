/*
 * Builds a space-separated string of name/version pairs: its own set is joined once at
 * construction, and describe appends whatever the registry holds when called.
 */
package versioning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionSet {
   public final String versions;
   public final VersionRegistry registry;

   public LibraryVersionSet(Set libraryVersions, VersionRegistry registry) {
      // Joined once, so later changes to the passed set do not show up in versions.
      this.versions = joinVersions(libraryVersions);
      this.registry = registry;
   }

   /**
    * Example: a set holding a with 1.0 and b with 2.0 gives "a/1.0 b/2.0", ordered as the set
    * iterates; an empty set gives an empty string.
    */
   public static String joinVersions(Set libraryVersions) {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = libraryVersions.iterator();

      while(iterator.hasNext()) {
         LibraryVersion libraryVersion = (LibraryVersion)iterator.next();
         builder.append(libraryVersion.libraryName);
         builder.append('/');
         builder.append(libraryVersion.version);
         if (iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   public final String describe() {
      String ownVersions = this.versions;

      Set registered;
      // The registry's HashSet itself is the lock, and the unmodifiable view reads the live set
      // rather than a copy.
      synchronized((HashSet) registry.registeredVersions) {
         registered = Collections.unmodifiableSet((HashSet) registry.registeredVersions);
      }

      // With nothing registered the result is the own versions alone, with no trailing space.
      if (registered.isEmpty()) {
         return ownVersions;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(ownVersions);
         builder.append(' ');

         synchronized((HashSet) registry.registeredVersions) {
            registered = Collections.unmodifiableSet((HashSet) registry.registeredVersions);
            // Joined under the lock, so a version registered meanwhile can't change the set mid-join.
            builder.append(joinVersions(registered));
         }

         return builder.toString();
      }
   }
}
