/*
 * Pins firstChar's behaviour: the first character of a non-empty sequence, NoSuchElementException
 * for an empty one and NullPointerException for null.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.NoSuchElementException;
import org.junit.Test;

public class CharSequenceUtilsKtTest {
    @Test
    public void firstCharOrError() {
        assertEquals('a', CharSequenceUtilsKt.firstChar("ab"));
        assertThrows(NoSuchElementException.class, () -> CharSequenceUtilsKt.firstChar(""));
        assertThrows(NullPointerException.class, () -> CharSequenceUtilsKt.firstChar(null));
    }
}
