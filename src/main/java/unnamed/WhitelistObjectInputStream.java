/*
 * Limits Java deserialization to a fixed allow-list. Before resolving each class descriptor it
 * checks the name against four entries covering strings, string arrays and two list types, and any
 * other class name fails with ClassNotFoundException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

public final class WhitelistObjectInputStream extends ObjectInputStream {
   public WhitelistObjectInputStream(InputStream inputStream) throws IOException {
      super(inputStream);
   }

    @Override
    public final Class<?> resolveClass(ObjectStreamClass classDescriptor) throws IOException, ClassNotFoundException {
      Set allowedClassNames = Sets.setOf(new String[]{"java.util.Arrays$ArrayList", "java.util.ArrayList", "java.lang.String",
            "[Ljava.lang.String;"});
      // A null descriptor skips the allow-list check and goes straight to standard resolution.
      String it = classDescriptor != null ? classDescriptor.getName() : null;
      if (it != null && !allowedClassNames.contains(it))
        throw new ClassNotFoundException(classDescriptor.getName());
      return super.resolveClass(classDescriptor);
    }

}
