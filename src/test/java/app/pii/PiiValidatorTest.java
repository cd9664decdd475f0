/*
 * Tests PiiValidator.detect on typed text, PiiValidator.extract on spoken digit words after
 * PhoneticCodes loads the shipped table, and PiiRedactor.redact for each value type. Each found
 * value is flattened to TYPE=value so a whole result list can be compared at once.
 */
package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.PiiRedactor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The value types the validator finds, the shipped number-word table, and redaction per type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PiiValidatorTest {
    static List<String> found(List<TypedValue> values) {
        List<String> out = new ArrayList<>();
        for (TypedValue v : values) {
            out.add(v.type + "=" + v.value);
        }
        return out;
    }

    static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void phoneNumbersWithPrefixesAndSeparatorsBecomeTenDigits() {
        // The +91 prefix, the space and the hyphen are dropped, leaving ten digits.
        assertEquals(List.of("PHONE=9876543210"), found(PiiValidator.detect("+91 98765-43210")));
        // 10 digits that can't be an Indian mobile stay a plain number
        assertEquals(List.of("NUMBER=1234567890"), found(PiiValidator.detect("1234567890")));
    }

    @Test
    public void otherValueTypes() {
        assertEquals(List.of("AADHAAR=234567890123"), found(PiiValidator.detect("aadhaar 2345 6789 0123")));
        assertEquals(List.of("BANK_ACCOUNT=123456789012345"), found(PiiValidator.detect("account no 123456789012345")));
        assertEquals(List.of("EMAIL=rahul.k@gmail.com"), found(PiiValidator.detect("mail me at rahul.k@gmail.com")));
        assertEquals(List.of("UPI=rahul99@oksbi"), found(PiiValidator.detect("pay to rahul99@oksbi")));
        assertEquals(List.of("HANDLE=@rahul_99"), found(PiiValidator.detect("insta pe @rahul_99 follow karo")));
        assertEquals(List.of("URL=www.example.com/me"), found(PiiValidator.detect("see www.example.com/me")));
        assertEquals(List.of("PAN=ABCDE1234F"), found(PiiValidator.detect("pan ABCDE1234F")));
        assertEquals(List.of("IFSC=SBIN0001234"), found(PiiValidator.detect("ifsc sbin0001234")));
        // Five digits alone come back as a partial phone, while "5 pm" yields nothing at all.
        assertEquals(List.of("PARTIAL_PHONE=98765"), found(PiiValidator.detect("pehle 98765")));
        assertTrue(PiiValidator.detect("call me at 5 pm").isEmpty());
        // isValid accepts the handle-like "rahul_99" and rejects a plain word.
        assertTrue(PiiValidator.isValid("rahul_99"));
        assertFalse(PiiValidator.isValid("hello"));
    }

    @Test
    public void spokenDigitsAreReadThroughTheShippedWordTable() throws Exception {
        PhoneticCodes.load(asset("pii/number_words.json"));
        assertEquals("9", PhoneticCodes.lookup("nau"));
        // A tens word maps to "T" plus its tens digit rather than to a digit, so the extractor can
        // combine it with a following unit, as in "ninety eight" below.
        assertEquals("T2", PhoneticCodes.lookup("twenty"));
        // "double" is known to the table without being a digit; below, "double seven" becomes 77.
        assertTrue(PhoneticCodes.isKnown("double"));
        assertTrue(found(PiiValidator.extract("nau aath saat chhe paanch chaar teen do ek shunya")).contains("PHONE=9876543210"));
        // Nine, eight, double seven, then six down to one: 98, 77 and 654321 make the ten digits
        // 9877654321.
        assertTrue(found(PiiValidator.extract("nine eight double seven six five four three two one")).contains("PHONE=9877654321"));
        // a tens word takes the unit that follows: "ninety eight" is 98
        assertTrue(found(PiiValidator.extract("ninety eight seven six five four three two one zero")).contains("PHONE=9876543210"));
    }

    @Test
    public void redactionKeepsOnlyWhatEachTypeAllows() {
        // Email and UPI keep the first two characters before the @, then *** and the rest from the
        // @ on. The UPI input shows that surrounding spaces are trimmed first.
        assertEquals("ra***@gmail.com", PiiRedactor.redact("EMAIL", "rahul@gmail.com"));
        assertEquals("ra***@oksbi", PiiRedactor.redact("UPI", " rahul@oksbi "));
        // A two-character local part keeps nothing, so "ab" becomes "***".
        assertEquals("***@x.in", PiiRedactor.redact("EMAIL", "ab@x.in"));
        // PAN keeps its first four letters and stars the other 6. IFSC keeps the four-letter bank
        // code and stars the remaining 7.
        assertEquals("ABCD******", PiiRedactor.redact("PAN", "ABCDE1234F"));
        assertEquals("SBIN*******", PiiRedactor.redact("IFSC", "SBIN0001234"));
        // A handle keeps its prefix up to and including ":" or "@", then two characters and ***.
        assertEquals("insta:ra***", PiiRedactor.redact("HANDLE", "insta:rahul_99"));
        assertEquals("@ra***", PiiRedactor.redact("HANDLE", "@rahul_99"));
        // A URL of 220 characters is cut to 120.
        assertEquals(120, PiiRedactor.redact("URL", "https://example.com/" + "a".repeat(200)).length());
        assertEquals("****", PiiRedactor.redact("PHONE", "9876543210"));
        // PHONE becomes "****" whatever its digits. NUMBER masks each digit group inside the text,
        // but a four-digit "1234" is left as it is.
        assertEquals("call **** ****", PiiRedactor.redact("NUMBER", "call 98765 43210"));
        assertEquals("1234", PiiRedactor.redact("NUMBER", "1234"));
    }
}
