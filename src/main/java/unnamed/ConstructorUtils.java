package unnamed;

import java.lang.reflect.Constructor;

public final class ConstructorUtils {
   public static final DispatchUtils accessHelper = new DispatchUtils();

   private ConstructorUtils() {
   }

   /**
    * The declaring class and parameter types, as in "java.util.Date(long)".
    */
   public static String constructorToString(Constructor constructor) {
      StringBuilder text = new StringBuilder(constructor.getDeclaringClass().getName()).append('(');
      Class[] parameters = constructor.getParameterTypes();
      for (int index = 0; index < parameters.length; index++) {
         if (index > 0) text.append(", ");
         text.append(parameters[index].getSimpleName());
      }
      return text.append(')').toString();
   }
}
