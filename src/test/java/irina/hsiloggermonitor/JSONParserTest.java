/*
 * Checks JSONParser on its own, with no box. A parameters document whose cameras form a list turns
 * into pairs named by camera and turns back into the same text. A status document numbers its
 * cameras by position, and a missing document or a cameras section that is not a list gives an
 * empty result.
 */
package irina.hsiloggermonitor;

import android.util.Pair;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    private final JSONParser parser = new JSONParser();

    @Test
    public void parametersDocumentParsesToNamedCamerasAndBack() throws Exception {
        String document = "{\"cameras\":["
                + "{\"sn\":\"X1\",\"acquisition\":{\"exposure\":100,\"gain\":2},\"recording\":{\"raw\":true},"
                + "\"trigger\":{\"enabled\":false},\"tracking\":{\"mode\":\"sun\"}},"
                + "{\"name\":\"thermal\",\"recording\":{\"exif\":true}}],"
                + "\"navigation\":{\"type\":\"nmea\",\"baudrate\":115200}}";

        // A camera is named by its sn when it has one, otherwise by its name field, and the
        // navigation block follows the cameras as a pair of its own.
        List<Pair<String, Object>> pairs = parser.parseParamsJSONFile(new JSONObject(document));

        assertEquals(3, pairs.size());
        assertEquals("X1", pairs.get(0).first);
        assertEquals("thermal", pairs.get(1).first);
        assertEquals("navigation", pairs.get(2).first);
        List<Pair<String, Object>> camera = (List<Pair<String, Object>>) pairs.get(0).second;
        // Index 1 because the sn entry stays in the camera's pairs at index 0, followed by
        // acquisition, recording, trigger and tracking at 1 to 4.
        assertEquals("acquisition", camera.get(1).first);
        assertEquals("[Pair{exposure 100}, Pair{gain 2}]", camera.get(1).second.toString());
        assertEquals("tracking", camera.get(4).first);
        assertTrue(camera.get(4).second instanceof List);

        // The string must match the input exactly, so the key order and the formatting of numbers
        // and booleans such as 115200 and false are kept.
        assertEquals(document, parser.parseParamsListToString(pairs));
    }

    @Test
    public void statusCamerasAreNumberedInOrder() throws Exception {
        // Status cameras keep their own pairs but are keyed by position, 0 and 1, instead of by a
        // name.
        List<Pair<String, Object>> status = parser.parseJSONStatus(new JSONObject(
                "{\"cameras\":[{\"status\":\"stopped\"},{\"status\":\"recording\",\"acquisition\":{\"gain\":3}}]}"));

        assertEquals("[Pair{0 [Pair{status stopped}]}, Pair{1 [Pair{status recording}, Pair{acquisition [Pair{gain 3}]}]}]",
                status.toString());
    }

    @Test
    public void emptyOrUnlistedDocumentsGiveNoPairs() throws Exception {
        // Both parsers give an empty list for null input instead of throwing.
        assertTrue(parser.parseParamsJSONFile(null).isEmpty());
        assertTrue(parser.parseParamsJSONFile(new JSONObject()).isEmpty());
        // cameras keyed by name, as the box's /parameters has them, are not a list
        assertTrue(parser.parseParamsJSONFile(new JSONObject("{\"cameras\":{\"cam\":{}},\"navigation\":{}}")).isEmpty());
        assertTrue(parser.parseJSONStatus(null).isEmpty());
    }
}
