/*
 * Small file helpers: writing text with a charset, and deleting a file tree depth first.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {
   private FileUtils() {
   }

   /**
    * Replaces the file's content with the text.
    */
   public static void writeText(File file, String text, Charset charset) {
      try {
         // Files.write creates the file or truncates it before writing, so no earlier content
         // survives.
         Files.write(file.toPath(), text.getBytes(charset));
      } catch (IOException error) {
         throw new UncheckedIOException(error);
      }
   }

   /**
    * Uses UTF-8 and adds no byte order mark.
    */
   public static void writeText(File file, String text) {
      writeText(file, text, StandardCharsets.UTF_8);
   }

   /**
    * Deletes the file or folder with all it holds; true when nothing is left.
    */
   public static boolean deleteRecursively(File file) {
      // listFiles returns null for a plain file or an unreadable folder, which ends the recursion.
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) deleteRecursively(child);
      }
      // Returns true also when the file was already gone, so deleting a missing path counts as
      // success.
      return file.delete() || !file.exists();
   }
}
