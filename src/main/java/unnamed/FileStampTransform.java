/*
 * Turns an index into the downloader's file entries into a "length:lastModified" stamp of the
 * resolved file. Checked IO and JSON errors are rethrown unchecked, so the method can serve as a
 * plain transform for Iterables.joinToString.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.json.JSONException;

/**
 * Describes the installed file of the downloader's entry at an index by size and modified time, so
 * a digest of all entries tells when a file changed.
 */
public final class FileStampTransform {
   public final SpeechModelDownloader downloader;

   public FileStampTransform(SpeechModelDownloader downloader) {
      this.downloader = downloader;
   }

   public String invoke(Object index) {
      try {
         // The index must be an Integer; a JSON error becomes an IllegalArgumentException.
         File file = downloader.resolveFile(downloader.fileEntries.getJSONObject((Integer) index));
         // For example, length 2048 and lastModified 5 give the stamp "2048:5".
         return file.length() + ":" + file.lastModified();
      } catch (IOException error) {
         throw new UncheckedIOException(error);
      } catch (JSONException error) {
         throw new IllegalArgumentException(error);
      }
   }
}
