/*
 * Wraps a non-null object as a Glide cache key, so two keys match when their objects are equal,
 * and the disk key is the object's string form.
 */
package app.key;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;
import java.util.Objects;

/**
 * A signature that uses the object as a cache key.
 */
public final class ObjectKey implements Key {

  public final Object object;

  public ObjectKey(@NonNull Object object) {
    this.object = Objects.requireNonNull(object, "Argument must not be null");
  }

  @Override
  public String toString() {
    return "ObjectKey{" + "object=" + object + '}';
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // The disk key bytes come from toString() in the Key CHARSET, so objects that print alike
    // share a disk entry even if equals says they differ.
    messageDigest.update(object.toString().getBytes(CHARSET));
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return object.equals(other.object);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return object.hashCode();
  }
}
