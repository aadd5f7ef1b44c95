/*
 * Drives MainActivity's dashboard under Robolectric and checks its texts, the pieChart.html file
 * it writes and the hourly line chart for a limited, an unlimited and an expired plan. Each test
 * signs a device in, builds the activity, and waits for the hourly average before it reads any
 * view. day() then steps through days with the previous, today and next buttons. The seed override
 * adds a zero-day coupon, which only the expired-plan test redeems. Two tests stop the server
 * part-way, to check that cached answers still fill the screen and that a day with no cached
 * answer brings up the connection toast.
 */
package com.garnolia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.api.ApiClient;
import com.garnolia.db.DaoMaster;
import com.garnolia.db.GetCounterTableDao;
import com.garnolia.fragments.PlansFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Date;

import lecho.lib.hellocharts.view.LineChartView;

/** The dashboard: plan texts, the pie chart page and the day's counters, online and from the cache. */
public class DashboardTest extends AppTestBase {
    private static final String NUMBER = "15550108001";
    private MainActivity activity;

    /** The default seed, plus a coupon that ends the plan at once. */
    @Override
    protected Path seed() {
        try {
            // Reads the base seed, appends one coupon line and writes the result to a fresh temp
            // file, so the base seed file is only read.
            return Files.writeString(Files.createTempFile("seed", ".txt"), Files.readString(super.seed()) + "\ncoupon STUBCOUPONZERODAYS 0\n");
        } catch (IOException e) {
            // seed() declares no checked exception here, so the IOException is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A filled-in hourly average ending in "MB" is the sign that the day's counters have
        // arrived and been drawn; the null check covers the time before the dashboard's views
        // exist.
        assertTrue(waitUntil(() -> activity.findViewById(R.id.tvHourlyAverage) != null && text(R.id.tvHourlyAverage).contains("MB")));
    }

    private String pie() throws IOException {
        // All whitespace is removed so the contains and matches checks below do not depend on how
        // the page is laid out.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "pieChart.html").toPath())).replaceAll("\\s", "");
    }

    private void day(int button, LocalDate day, String average) throws Exception {
        activity.findViewById(button).performClick();
        // The date button shows the chosen day in ISO form, the same form LocalDate.toString
        // gives.
        assertEquals(day.toString(), text(R.id.btnToday));
        assertTrue(waitUntil(() -> text(R.id.tvHourlyAverage).equals("Hourly average: " + average + " MB")));
    }

    private float usageAt(int hour) {
        // Reads the chart's second line, index 1, whose points are indexed by hour of the day.
        return ((LineChartView) activity.findViewById(R.id.lineChart)).getLineChartData().getLines().get(1).getValues().get(hour).getY();
    }

    @Test
    public void limitedPlanShowsSavingsAndTheDaysCountersDrawTheChartForEachDay() throws Exception {
        signedIn(NUMBER, "dash-dev-1");
        open();
        assertEquals("This device: 52.00 MB", text(R.id.tvThisDeviceSavings));
        assertEquals("Other devices: 0 MB", text(R.id.tvOtherDeviceSavings));
        assertEquals("Remaining: 448.00 MB", text(R.id.tvRemainingBytes));
        // Pie values are in bytes: 469762048 is 448 × 1048576, the remaining 448.00 MB, and
        // 54525952 is 52 × 1048576, this device's 52.00 MB.
        assertTrue(pie().contains("['Work',469762048],['Eat',0],['Commute',54525952]"));
        // 52 MB spread over 24 hours is 2.1667, shown as 2.17.
        assertEquals("Hourly average: 2.17 MB", text(R.id.tvHourlyAverage));
        // Yesterday's average of 2.5 means 2.5 × 24 = 60 MB, so the month reads 52 + 60 = 112 MB.
        // On the first of the month yesterday falls in the previous month, so only today's 52 MB
        // count.
        assertEquals(LocalDate.now().getDayOfMonth() > 1 ? "112.00 MB" : "52.00 MB", text(R.id.tvThisMonthUsage));
        assertEquals(30f, usageAt(13), 0f);

        LocalDate today = LocalDate.now();
        day(R.id.btnPreviousDay, today.minusDays(1), "2.5");
        assertEquals(50f, usageAt(21), 0f);
        day(R.id.btnToday, today, "2.17");
        // Tomorrow has no usage, so its average is 0.0.
        day(R.id.btnNextDay, today.plusDays(1), "0.0");
    }

    @Test
    public void aDayLeftBeforeItsAnswerArrivesCachesNothingUnderTheNextDay() throws Exception {
        signedIn(NUMBER, "dash-dev-5");
        open();
        LocalDate today = LocalDate.now();
        activity.findViewById(R.id.btnPreviousDay).performClick();
        // Yesterday's answer is on its way to the app; the server goes down, and the day before
        // is asked for.
        String yesterday = "&d=" + today.minusDays(1).getDayOfMonth() + " -> 200";
        // Polls the request log for yesterday's request answered with status 200, for at most 20
        // seconds; nothing asserts on the outcome, so a timeout lets the test go on.
        for (long end = System.currentTimeMillis() + 20000; server.log().stream().noneMatch(l -> l.endsWith(yesterday))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        server.stop();
        activity.findViewById(R.id.btnPreviousDay).performClick();
        assertTrue(waitUntil(() -> activity.getString(R.string.check_connection).equals(ShadowToast.getTextOfLatestToast())));
        // Opens the app's database directly and counts counter rows dated two days back. Zero
        // shows that yesterday's late answer was not stored under the day the screen had moved on
        // to.
        assertEquals(0, new DaoMaster(new DaoMaster.DevOpenHelper(app, "izone-db").getWritableDb()).newSession().getGetCounterTableDao()
                .queryBuilder().where(GetCounterTableDao.Properties.Date.eq(today.minusDays(2).toString())).count());
    }

    @Test
    public void unlimitedPlanShowsActivationExpiryAndDaysLeft() throws Exception {
        signedIn(NUMBER, "dash-dev-2");
        call("portableapi?api=redeem_portable_coupon&Userid=" + NUMBER + "&Deviceudid=dash-dev-2&Cid=STUBCOUPON000030");
        open();
        DateFormat format = DateFormat.getDateInstance();
        long now = System.currentTimeMillis();
        assertEquals("Activated: " + format.format(new Date(now)), text(R.id.tvThisDeviceSavings));
        // Expiry is 30 days of 86400000 ms after now.
        assertEquals("Expires: " + format.format(new Date(now + 30 * 86400000L)), text(R.id.tvOtherDeviceSavings));
        // Whole days, rounded down: 29 once a second has passed since the coupon.
        assertTrue(text(R.id.tvRemainingBytes), text(R.id.tvRemainingBytes).matches("Days left: (29|30)"));
        // Work holds the seconds left: 30 × 86400 = 2592000, or a little less (25919xx) once some
        // seconds have passed. Commute then holds a one- or two-digit count.
        assertTrue(pie(), pie().matches(".*\\['Work',(25919\\d\\d|2592000)],\\['Eat',0],\\['Commute',\\d{1,2}].*"));
    }

    @Test
    public void inactivePlanOpensPlansOnceThenShowsExpiredTextsAndRenew() throws Exception {
        signedIn(NUMBER, "dash-dev-3");
        call("portableapi?api=redeem_portable_coupon&Userid=" + NUMBER + "&Deviceudid=dash-dev-3&Cid=STUBCOUPONZERODAYS");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the zero-day coupon redeemed, the app opens PlansFragment by itself. Back leaves
        // it, and the dashboard then shows the expired texts.
        assertTrue(waitUntil(() -> activity.getCurrentFragment() instanceof PlansFragment));
        activity.onBackPressed();
        assertTrue(waitUntil(() -> activity.findViewById(R.id.tvThisDeviceSavings) != null
                && text(R.id.tvThisDeviceSavings).startsWith("Your plan expired on ")));
        assertEquals("Subscription inactive", text(R.id.tvOtherDeviceSavings));
        assertEquals("Days left: 0", text(R.id.tvRemainingBytes));
        // An expired plan puts the whole pie in the Commute slice, at 100, with Work and Eat at 0.
        assertTrue(pie().contains("['Work',0],['Eat',0],['Commute',100]"));
        // The upgrade button is hidden, so only renew is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.btnUpgrade).getVisibility());
        activity.findViewById(R.id.btnRenew).performClick();
        assertTrue(waitUntil(() -> activity.getCurrentFragment() instanceof PlansFragment));
    }

    @Test
    public void serverDownShowsTheCachedAnswersAndWithoutThemTheConnectionToast() throws Exception {
        signedIn(NUMBER, "dash-dev-4");
        open();
        // Error statuses with no body, then no server at all.
        failingServer();
        open();
        // These values match the first, online open, so they come from the cache filled then.
        assertEquals("Remaining: 448.00 MB", text(R.id.tvRemainingBytes));
        assertEquals("Hourly average: 2.17 MB", text(R.id.tvHourlyAverage));
        // Points the client back at the test server's address and then stops it, so the next open
        // finds nothing listening.
        ApiClient.ENDPOINT = server.url();
        server.stop();
        open();
        assertEquals("Remaining: 448.00 MB", text(R.id.tvRemainingBytes));
        assertEquals("Hourly average: 2.17 MB", text(R.id.tvHourlyAverage));
        // Yesterday was never fetched in this test, so with no cache and no server the connection
        // toast appears.
        activity.findViewById(R.id.btnPreviousDay).performClick();
        assertTrue(waitUntil(() -> activity.getString(R.string.check_connection).equals(ShadowToast.getTextOfLatestToast())));
    }
}
