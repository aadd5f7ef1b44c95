/*
 * Exercises ApiClient against a stub server seeded from a temporary file. One test checks that
 * LoggingInterceptor.lastJson holds the raw body of both a successful and an error answer. The
 * other checks that the hourly counters parsed from the server read back unchanged through plain
 * Gson and through GetCountersDeserializer.
 */
package com.garnolia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolia.api.models.CheckExistingUser;
import com.garnolia.api.models.GetCounters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Path seed = Files.createTempFile("seed", ".txt");
        // The line marked * gives dev-a an hour-13 total of 2400 and its own line an hour-2 total
        // of 480; dev-b's 9999 must not show up, so the month total asserted below is 2400 + 480 =
        // 2880.
        Files.writeString(seed, "free 1000000 30\nusage * 0 13 2400\nusage dev-a 0 2 480\nusage dev-b 0 2 9999\n");
        server = StubServer.start(0, seed);
        ApiClient.ENDPOINT = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void lastJsonKeepsEachBodyWhileTheCallbackStillReadsIt() throws Exception {
        Response<CheckExistingUser> answer = ApiClient.getClient().checkUserAccount("15550001111").execute();
        assertEquals("unknownUser", answer.body().getStatus().getName());
        // The kept text is compared character for character, so the stub server's exact JSON
        // layout matters here.
        assertEquals("{\"status\":{\"name\":\"unknownUser\"}}", LoggingInterceptor.lastJson);

        // An error answer has no body for the callback, but its text is still kept for the log.
        assertNull(ApiClient.getClient().getUser("15550001111").execute().body());
        // Only containment is checked, since the error body's full text is not pinned down; it
        // must still mention the user's state.
        assertTrue(LoggingInterceptor.lastJson.contains("unknownUser"));
    }

    @Test
    public void countersFromTheServerFormSurvivePlainGsonAndTheApiGson() throws Exception {
        ApiClient.RestApiClient api = ApiClient.getClient();
        api.addUser("15550001111", "secret").execute();
        api.addPortableDevice("15550001111", "dev-a", "Pixel", "14", "op", "us", "us.vpn.test").execute();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so + 1 gives the calendar month, for example March is 2 +
        // 1 = 3.
        GetCounters counters = api.getDeviceCountersNew("key", "dev-a", "0", String.valueOf(today.get(Calendar.YEAR)),
                String.valueOf(today.get(Calendar.MONTH) + 1), String.valueOf(today.get(Calendar.DAY_OF_MONTH))).execute().body();

        // Three readings are compared: the API's own answer, its JSON read back by plain Gson, and
        // that same JSON read by the custom deserializer.
        String plain = new Gson().toJson(counters);
        GetCounters cached = new Gson().fromJson(plain, GetCounters.class);
        GetCounters viaApiGson = new GsonBuilder()
                .registerTypeAdapter(GetCounters.class, new GetCounters.GetCountersDeserializer()).create()
                .fromJson(plain, GetCounters.class);
        for (GetCounters c : new GetCounters[]{counters, cached, viaApiGson}) {
            GetCounters.DeviceUsage usage = c.getDeviceUsage();
            // One entry per hour, and index i holds hour i, as hour 2 at index 2 shows.
            assertEquals(24, usage.getTrafficList().size());
            assertEquals("2", usage.getTrafficList().get(2).getHour());
            assertEquals("480", usage.getTrafficList().get(2).getTotal());
            assertEquals("2400", usage.getTrafficList().get(13).getTotal());
            assertEquals(1, usage.getSummaryList().size());
            // The single summary's average is the month total over 24 hours: 2880 / 24 = 120.
            assertEquals(120f, usage.getSummaryList().get(0).getAverage(), 0.001f);
            assertEquals("2880", usage.getInfo().getMonthlyUsage());
        }
        // The deserializer's result must serialize to exactly the same JSON, so it drops or
        // renames no field.
        assertEquals(plain, new Gson().toJson(viaApiGson));
    }
}
