/*
 * Returns a CharSequence's first character; an empty sequence throws NoSuchElementException, and
 * null fails Kotlin's parameter null check.
 */
package text;

import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

public class CharSequenceUtilsKt {
    public static final char firstChar(CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        if (charSequence.length() != 0) {
            return charSequence.charAt(0);
        }
        throw new NoSuchElementException("Char sequence is empty.");
    }
}
