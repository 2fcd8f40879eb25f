package text;

import java.util.NoSuchElementException;

import support.Util;

public class CharSequenceUtilsKt extends CharSequenceUtilsBase {
    public static final char firstChar(CharSequence charSequence) {
        Util.checkParameterNotNull(charSequence, "<this>");
        if (!(charSequence.length() == 0)) {
            return charSequence.charAt(0);
        }
        throw new NoSuchElementException("Char sequence is empty.");
    }
}
