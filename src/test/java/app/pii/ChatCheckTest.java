/*
 * Tests SensitiveRedactor.processAll on chat messages, after loading the shipped number-word
 * tables from the app assets. Both loaders are static, so setup runs them before each test. A
 * message holding an email is blocked as a link. Two messages whose digits join into a phone
 * number get the earlier part masked and a number lock. extractNumber reads spoken digit words.
 */
package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat check with the shipped word tables: masking, and a phone number split over messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatCheckTest {
    static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void tables() throws Exception {
        PhoneticCodes.load(asset("pii/number_words.json"));
        SensitiveRedactor.loadConfig(asset("pii/chat_number_words.json"));
    }

    /**
     * Flattens each value to TYPE=value so a whole result can be compared in one assertion. The
     * raw casts are there because the values list is untyped as seen from Java.
     */
    static List<String> types(MaskResult r) {
        List<String> out = new ArrayList<>();
        for (Object o : (List) r.values) {
            out.add(((TypedValue) o).type + "=" + ((TypedValue) o).value);
        }
        return out;
    }

    @Test
    public void anAddressMakesTheMessageALink() {
        ArrayList current = new ArrayList();
        current.add(new ChatMessage(1000L, "m1", "host", "mail me: rahul@gmail.com ok"));
        // processAll gives one MaskResult per message in current, in the same order, so index 0 is
        // the only message here.
        MaskResult r = (MaskResult) SensitiveRedactor.processAll(new ArrayList(), current, null, "chat").get(0);
        assertEquals(List.of("EMAIL=rahul@gmail.com"), types(r));
        assertEquals("LINK", r.block);
        // A blocked message carries no masked text; its block field is set instead.
        assertNull(r.masked);
    }

    @Test
    public void aNumberSplitOverTwoMessagesIsJoinedAndTheEarlierPartMasked() {
        ArrayList current = new ArrayList();
        current.add(new ChatMessage(1000L, "m1", "user", "98765"));
        current.add(new ChatMessage(2000L, "m2", "user", "aur 43210"));
        List results = SensitiveRedactor.processAll(new ArrayList(), current, null, "chat");
        MaskResult second = (MaskResult) results.get(1);
        // "98765" and "43210" from the same side, 1 s apart, join into ten digits. maskedEarlier
        // maps the earlier message id m1 to its replacement text.
        assertTrue(types(second).contains("PHONE_JOINED=9876543210"));
        assertEquals(Map.of("m1", "****"), second.maskedEarlier);
        // the first number locks the next 40 messages
        assertEquals("NUMBER_LOCK", second.block);
    }

    @Test
    public void numberWordsCountAsDigits() {
        // Each of these ten words stands for one digit in the table, so they give the ten digits
        // in order.
        assertEquals("9876543210", SensitiveRedactor.extractNumber("nau aath saat chhe paanch chaar teen do ek shunya"));
        // a tens word and its unit make two digits; a multiplier needs digits before it
        assertEquals("2500", SensitiveRedactor.extractNumber("twenty five hundred"));
    }
}
