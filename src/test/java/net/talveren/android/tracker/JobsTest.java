package net.talveren.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

public class JobsTest extends TrackerTestBase {
    @Test
    public void initializeSendsAppStartWithTheConsumerKey() throws Exception {
        initialize();
        assertNotNull(sent("app_start"));
        JSONObject meta = mTrackPosts.get(0).getJSONObject("meta");
        assertEquals(KEY, meta.getJSONObject("consumer").getString("consumer_key"));
    }
}
