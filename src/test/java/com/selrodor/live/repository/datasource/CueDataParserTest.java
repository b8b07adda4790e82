/*
 * Feeds CueDataParser hand-written JSON: three malformed inputs that must give null, and one light
 * show with a full and a bare flash whose fields are read back.
 */
package com.selrodor.live.repository.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.Flash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parser's rules: malformed data gives null (no usable data), flashes keep their defaults. */
@RunWith(RobolectricTestRunner.class)
public class CueDataParserTest {
    private final CueDataParser parser = new CueDataParser(RuntimeEnvironment.getApplication());

    @Test
    public void malformedDataGivesNull() {
        // Truncated JSON.
        assertNull(parser.parseData("{\"services\": {\"lightShows\": [ {\"service\": "));
        // A flash type given as the string "strobe".
        assertNull(parser.parseData("{\"services\": {\"lightShows\": [{\"lightShowJson\": [{\"type\": \"strobe\"}]}]}}"));
        // A top-level array instead of an object.
        assertNull(parser.parseData("[1, 2, 3]"));
    }

    @Test
    public void flashesAreReadWithTheirDefaults() {
        CUEData data = parser.parseData("{\"services\": {\"lightShows\": [{\"lightShowJson\": ["
                + "{\"type\": 5, \"time\": 1500, \"duration\": 0.25, \"colors\": [\"#FF0000\", \"#00FF00\", \"#0000FF\"]},"
                + "{\"time\": 2000}]}]}}");
        Flash color = data.getServices().getLightShows().get(0).getSequence().get(0);
        Flash bare = data.getServices().getLightShows().get(0).getSequence().get(1);
        assertEquals(5, color.getType());
        // A duration of 0.25 is read as 250, so seconds become milliseconds.
        assertEquals(250, color.getDuration());
        // "#00FF00" becomes the opaque ARGB int 0xFF00FF00.
        assertEquals(0xFF00FF00, color.getColors()[1]);
        // The bare flash gets type -1 and an empty, not null, sections list.
        assertEquals(-1, bare.getType());
        assertEquals(0, bare.getSections().size());
    }
}
