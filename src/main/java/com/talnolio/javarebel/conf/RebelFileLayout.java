package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class RebelFileLayout {

  private static final Random RANDOM = new Random();

  private static final class LazyMetaDataDir {
    private static final File preferredMetaDataDir = getMetadataDir();
  }

  private static File getMetadataDir() {
    File metadataDir = toFile(System.getProperty("rebel.metadata.path"));
    if (metadataDir == null || !canWriteToDir(metadataDir)) {
      // Fall back to the base dir when no writable metadata path is configured.
      metadataDir = findBaseDir();
    }
    return metadataDir;
  }

  private static File findBaseDir() {
    File baseDir = getBaseDirLocation();
    if (!baseDir.exists()) {
      baseDir.mkdirs();
    }
    return baseDir;
  }

  public static void validatePreferredMetadataDir() {
    File dir = getPreferredMetaDataDir();
    if (!canWriteToDir(dir)) {
      exit(String.format(
              "JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists and is writable, or specify another location by setting the REBEL_BASE system environment variable.",
              dir.getAbsolutePath()
      ));
    }
  }

  private static File getBaseDirLocation() {
    File baseDir = toFile(System.getProperty("rebel.base"));
    if (baseDir == null) {
      baseDir = toFile(System.getenv("REBEL_BASE"));
    }
    if (baseDir == null) {
      // Default.
      baseDir = new File(System.getProperty("user.home"), ".jrebel");
    }
    return baseDir;
  }

  public static File getPreferredMetaDataDir() {
    return LazyMetaDataDir.preferredMetaDataDir;
  }

  private static File toFile(String path) {
    return path == null ? null : new File(path).getAbsoluteFile();
  }

  private static void exit(String message) {
    System.err.println(message);
    System.exit(1);
  }

  /**
   * Checks writability by creating and then deleting a temporary file in the directory.
   */
  static boolean canWriteToDir(File dir) {
    if (dir == null) {
      return false;
    }
    if (!dir.exists() && !dir.mkdirs()) {
      return false;
    }
    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
      return false;
    }

    File tempFile = null;
    try {
      String tempFileName =
          "permissions_check_" + (System.currentTimeMillis() % 100000) + "_" + RANDOM.nextInt(100000);
      tempFile = new File(dir, tempFileName);

      tempFile.createNewFile();
      return tempFile.canRead() && tempFile.canWrite();
    } catch (IOException io) {
      return false;
    } catch (SecurityException e) {
      return false;
    } finally {
      try {
        if (tempFile != null) {
          tempFile.delete();
        }
      } catch (Exception e) {
        // ignore cleanup exception
      }
    }
  }
}
