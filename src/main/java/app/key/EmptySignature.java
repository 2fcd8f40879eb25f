package app.key;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A placeholder signature that adds nothing to the disk cache key.
 */
public final class EmptySignature implements Key {
  /**
   * Shared single instance; the class holds no state, so one copy serves every caller.
   */
  public static final EmptySignature instance = new EmptySignature();

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }
}
