package dk.dallaza.rko.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets the available space at path
 * @param path Path in filesystem
 * @return available space at path
 */
fun getAvailableSpace(path: String): Long {
  val file = File(path)
  if (!file.exists()) {
    // Try to construct this file, if it fails throw exception.
    if (!file.mkdirs()) {
      // mkdirs also creates missing parent folders; it returns false when any part cannot be made.
      throw IllegalAccessException("Unable to create path: $path")
    }
  }
  // Free space of the directory itself, which may have just been created, so a missing path never
  // reports zero.
  return file.freeSpace
}

/**
 * Copies src file to dst file.
 * If the dst file does not exist, it is created
 */
@Throws(IOException::class)
suspend fun copyFile(src: File, dst: File) {
  // Runs on the IO dispatcher, so callers may call this from the main thread. FileOutputStream
  // truncates an existing dst, so a shorter src leaves none of its old bytes, and an empty src
  // gives an empty dst.
  withContext(Dispatchers.IO){
    // use closes both streams also when opening dst, a read or a write throws.
    FileInputStream(src).use { inStream ->
      FileOutputStream(dst).use { outStream ->
        val buf = ByteArray(1024)

        // A read of -1 marks end of stream; the loop stops on it, and dst holds exactly src's bytes.
        while(true) {
          val len = inStream.read(buf)
          if (len <= 0) break
          outStream.write(buf, 0, len)
        }
      }
    }
  }
}
