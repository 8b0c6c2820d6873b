package com.garleto.googleurlshortener.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility class to store images to internal or external storage and maintain it.
 *
 */
@SuppressWarnings("WeakerAccess")
public class ImageStorage {
  /**
   * Throwing, rather than only being private, also stops instantiation through reflection.
   */
  private ImageStorage() {
    throw new IllegalStateException("Can't instantiate, even internally");
  }

  private static final String logTag = AppUtils.logTagOf(ImageStorage.class);
  /**
   * This is resolved once, when the class loads, so the application instance must exist before any
   * member of this class is first used.
   */
  private static final String rootDirName = GusApplication.getInstance().getApplicationContext()
      .getString(R.string.external_storage_root_dir);
  private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9]");
  private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

  /**
   * Save a thumbnail to the external storage root directory and notify the media scanner about it.
   *
   * @param bitmap   The bitmap to save
   * @param filename The name of the file
   * @param format   The Bitmap.Format to use to encode the thumbnail, {@code JPEG} is recommended.
   * @return The absolute path of the newly create file: {@code file://<path>}
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @NonNull
  public static Uri saveBitmapToExternal(Context context,
                                         @NonNull Bitmap bitmap,
                                         @NonNull String filename,
                                         @NonNull Bitmap.CompressFormat format)
      throws StorageUnavailableException, FileWriteException {
    checkStorageMounted();
    File externalPath = null;
    // On Lollipop and later the first external media dir is used. An empty array or a null first
    // entry leaves externalPath null, which is rejected below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      File[] roots = context.getExternalMediaDirs();
      externalPath = (roots != null && roots.length > 0 ? roots[0] : null);
    } else {
      externalPath = Environment.getExternalStorageDirectory();
    }

    if (externalPath == null) {
      throw new StorageUnavailableException("Couldn't find a place to land bitmap");
    }

    Uri imageRoot = Uri.fromFile(externalPath);
    // Files land in <media root>/<rootDirName>. writeBitmapFile creates that directory if needed.
    Uri landingUri = imageRoot.buildUpon()
        .appendPath(rootDirName)
        .build();
    String dirPath = landingUri.getPath();
    Uri filePath = writeBitmapFile(bitmap, dirPath, filename, format);

    // Tell the media scanner about the new file so that it is immediately available to the user.
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScanIntent.setData(filePath);
    GusApplication.getInstance().getApplicationContext().sendBroadcast(mediaScanIntent);
    return filePath;
  }

  /**
   * Save a bitmap to an internal cache directory that contains a ".nomedia" file to prevent the media scanner
   * from indexing it.
   *
   * @param bitmap   The bitmap to encode and save.
   * @param filename Filename of the image file
   * @param format   The Bitmap.Format to use to encode the thumbnail, {@code JPEG} is recommended.
   * @return The absolute path of the newly create file: {@code file://<path>}
   */
  @NonNull
  public static Uri saveBitmap(@NonNull Bitmap bitmap,
                               @NonNull String filename,
                               @NonNull Bitmap.CompressFormat format)
      throws StorageUnavailableException, FileWriteException {
    // The cache dir is on external storage, so this also requires it to be mounted.
    checkStorageMounted();

    // Save the thumbnail, this will create the directory if it doesn't already exist.
    String dirPath = getSharedCacheDir();

    File dir = new File(dirPath);
    if (!dir.exists() && !dir.mkdirs()) {
      String msg = "Couldn't make directory:'" + dirPath + "'";
      Log.e(logTag, msg);
      throw new FileWriteException(msg);
    }

    // The file is created only once. An existing .nomedia is fine, so createNewFile's result is
    // ignored. clearCachedFilesOlderThan never deletes it.
    File nomediaFile = new File(dirPath, ".nomedia");
    if (!nomediaFile.exists()) {
      try {
        //noinspection ResultOfMethodCallIgnored
        nomediaFile.createNewFile();
      } catch (IOException e) {
        throw new FileWriteException("Can't write nomedia file", e);
      }
    }

    return writeBitmapFile(bitmap, dirPath, filename, format);
  }

  @NonNull
  private static Uri writeBitmapFile(Bitmap bitmap,
                                     String dirPath,
                                     String filename,
                                     Bitmap.CompressFormat format) throws FileWriteException {
    // This check is repeated here because saveBitmapToExternal relies on it to create its landing
    // directory.
    File dir = new File(dirPath);
    if (!dir.exists() && !dir.mkdirs()) {
      String msg = "Couldn't make directory:'" + dirPath + "'";
      Log.e(logTag, msg);
      throw new FileWriteException(msg);
    }

    File outputFile = new File(dir, filename);
    // A failed delete is only logged. FileOutputStream truncates an existing file anyway.
    if (outputFile.exists()) {
      boolean deleted = outputFile.delete();
      if (!deleted) {
        Log.w(logTag, "Could not delete:" + filename);
      }
    }

    // Actually save the file
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(outputFile);
      // Quality 100 keeps a JPEG at its best. PNG ignores the value.
      if (!bitmap.compress(format, 100 /*ignored for PNG*/, out)) {
        throw new FileWriteException("Couldn't encode bitmap to file:" + filename);
      }

    } catch (FileNotFoundException e) {
      Log.e(logTag, "Couldn't find file.");
      throw new FileWriteException("Couldn't find file." , e);

    } finally {
      // A failure to close is logged and not thrown, so the URI is still returned.
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        Log.e(logTag, "Could not close output stream for file:" + filename);
      }
    }

    return Uri.parse("file://" + outputFile.getAbsolutePath());
  }

  private static void checkStorageMounted() throws StorageUnavailableException {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      throw new StorageUnavailableException("External storage is not writable");
    }
  }

  /**
   * Example: if stripUrl yields "goo.gl/AbC", the name is "googl_AbC-yyyyMMdd_HHmmss" followed by
   * extension. Dots are removed, other symbols become "_", and the result is cut to 32 chars
   * before the timestamp. The extension is appended verbatim and must include its dot. Two calls
   * in the same second with the same URL produce the same name, so the second save overwrites the
   * first. Locale.US keeps the timestamp digits ASCII.
   */
  @NonNull
  public static String createShortUrlFileName(final String shortUrl, final String extension) {
    if (TextUtils.isEmpty(shortUrl)) {
      throw new IllegalArgumentException("shortUrl can't be null or empty.");
    }

    String stripped = AppUtils.stripUrl(shortUrl);
    String noDots = DOT_PATTERN.matcher(stripped).replaceAll("");
    String filename = NON_ALPHANUMERIC.matcher(noDots).replaceAll("_");
    if (filename.length() > 32) {
      filename = filename.substring(0, 32);
    } else if (filename.length() == 0) {
      throw new IllegalArgumentException("Invalid short URL, filename would be empty:" + shortUrl);
    }
    filename = new StringBuilder(filename)
        .append("-")
        .append(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()))
        .append(extension)
        .toString();
    return filename;
  }

  /**
   * The threshold is fixed at one day. The result is (files deleted, files counted excluding
   * .nomedia). Files that fail to delete are still counted. A missing directory yields (0, 0).
   */
  public static Pair<Integer, Integer> clearCachedFilesOlderThan()
      throws StorageUnavailableException {
    checkStorageMounted();

    String filesPath = getSharedCacheDir();
    File filesDir = new File(filesPath);
    if (!filesDir.exists()) {
      String msg =
          "clearCachedFilesOlderThan: path='" + filesPath + "' doesn't exist. Done.";
      return new Pair<>(0, 0);
    }
    File[] allFiles = filesDir.listFiles();
    long now = new Date().getTime();
    int deleteCount = 0;
    int actualCount = allFiles.length;

    String msg = "clearCachedFilesOlderThan: nb files=" + allFiles.length;
    for (File file : allFiles) {
      String filename = file.getName();

      if (".nomedia".equals(filename)) {
        msg = "clearCachedFilesOlderThan: filename='" + filename + "' ignored.";
        actualCount--;
      } else {
        long fileAge = now - file.lastModified();

        // Strictly older than 86,400,000 ms. lastModified returns 0 for an unreadable file, which
        // makes its age huge, so such files are deleted.
        if (fileAge > DateUtils.DAY_IN_MILLIS) {
          boolean deleted = file.delete();
          msg = "clearCachedFilesOlderThan: filename='" + filename + "' expired, deleting. " +
              "Success=" + deleted;
          if (deleted) {
            deleteCount++;
          }
        } else {
          msg = "clearCachedFilesOlderThan: filename='" + filename + "' not expired, skipping.";
        }
      }
    }
    return new Pair<>(deleteCount, actualCount);
  }

  /**
   * Resolves to <external cache dir>/.shared. saveBitmap and clearCachedFilesOlderThan must agree
   * on this path.
   */
  private static String getSharedCacheDir() {
    return Uri.fromFile(GusApplication.getInstance().getApplicationContext().getExternalCacheDir())
        .buildUpon()
        .appendPath(".shared")
        .build()
        .getPath();
  }

  public static final class FileWriteException extends StorageException {
    public FileWriteException(String detailMessage) {
      super(detailMessage);
    }

    public FileWriteException(String detailMessage, Exception cause) {
      super(detailMessage, cause);
    }
  }

  /**
   * Abstract, so callers can catch both storage failures with a single clause.
   */
  public static abstract class StorageException extends Exception {
    public StorageException(String detailMessage) {
      super(detailMessage);
    }

    public StorageException(String detailMessage, Exception cause) {
      super(detailMessage, cause);
    }
  }

  public static final class StorageUnavailableException extends StorageException {
    public StorageUnavailableException(String detailMessage) {
      super(detailMessage);
    }
  }
}
