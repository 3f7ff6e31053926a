/*
 * Chooses the filename offered when a source video is downloaded as an attachment: the stored
 * original name if it passes every check, otherwise a name built from the content hash.
 */
package io.sylero.video;

import java.util.Locale;
import java.util.regex.Pattern;

/** Portable source-media download filenames. */
public final class SourceMediaFilename {
  private static final Pattern UNSAFE_NAME =
      Pattern.compile("[\\\\/<>:\"|?*%\\p{C}]");
  private static final Pattern DEVICE_NAME =
      Pattern.compile("(?i)^(?:CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³])\\..*");

  private SourceMediaFilename() {}

  /** Returns the user's filename when it is safe; otherwise derives a hash filename. */
  public static String portable(String name, String hash) {
    // Example: clip.MP4 passes, while CON.mp4, a name with a leading space, or a/b.mp4 fall back
    // to source-<hash>.mp4.
    if (name != null
        && name.length() >= 5
        && name.length() <= 255
        && !name.startsWith(".")
        && name.equals(name.strip())
        && name.toLowerCase(Locale.ROOT).endsWith(".mp4")
        && !UNSAFE_NAME.matcher(name).find()
        && !DEVICE_NAME.matcher(name).matches()) {
      return name;
    }
    return "source-" + hash + ".mp4";
  }
}
