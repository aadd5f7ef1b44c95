/*
 * Shows the user's subscription state as plan texts and a script-drawn pie chart, and shows hourly
 * traffic for one chosen day as a line chart. onCreateView draws a flat 24-hour graph and calls
 * checkSub, which fetches the subscription. processGetSubscription turns the answer into the plan
 * fields and writes the pie chart HTML to a private file. checkSubscriptionUpdateUi then sets the
 * texts, loads that file into the WebView and calls getCounterAPI for currentDay, whose answer is
 * drawn by processGetCounters and drawGraph. When a request fails, the last answer saved in the
 * database (per user, or per date) is used instead. Most steps need mainActivity, which is set in
 * onAttach, and the two calls in flight are canceled in onDestroy.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.CheckSubscription;
import com.garnolia.api.models.GetCounters;
import com.garnolia.db.CheckSubTable;
import com.garnolia.db.CheckSubTableDao;
import com.garnolia.db.DaoSession;
import com.garnolia.db.GetCounterTable;
import com.garnolia.db.GetCounterTableDao;
import com.garnolia.utils.Constants;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import lecho.lib.hellocharts.formatter.ValueFormatterHelper;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for the plan summary and daily usage screen; it also handles clicks on the upgrade and
 * renew buttons.
 */
public class GraphFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GraphFragment";

    /**
     * getScale multiplies the ratio of WebView height to HTML_CONTENT_HEIGHT by this; a 260 px
     * tall WebView gives 260 / 130 = 2.0, times 90 = 180.
     */
    private static final int PERCENTAGE_OF_SCALE = 90;

    // 3D pie chart html file content height
    private static final Double HTML_CONTENT_HEIGHT = 130.0;

    /**
     * Read in onCreate for the user and device ids; PackageStatus and pref_plan_limited are
     * written here by processGetSubscription and PackageStatus is read back by
     * checkSubscriptionUpdateUi.
     */
    private SharedPreferences sp;

    // Spread Pie Chart and Usage graph widget
    private LineChartView lineChart;
    private WebView myWebView;

    // Tracking mainActivity when is attach
    private MainActivity mainActivity;

    /**
     * Bound in onCreateView; their text depends on which subscription branch
     * checkSubscriptionUpdateUi takes.
     */
    private TextView tvThisDeviceSavings, tvOtherDeviceSavings, tvRemainingBytes;
    private TextView tvHourlyAverage, tvThisMonthUsage;
    private TextView btnRenew;
    private TextView todayBtn;
    private Button btnUpgrade;

    // Pass value to Javascript in html file to display on pie chart
    private String remainingBytes = "0", thisDeviceSavings = "0", otherDeviceSavings = "0";

    /**
     * Largest hourly value in megabytes of the last counters answer; drawGraph puts the top of the
     * Y axis at this plus 5, so before any data (0) the axis runs from 0 to 5.
     */
    private Float maxValueGraph = 0.0f;
    /**
     * Both default to an empty string when absent from preferences; both go to the API calls, and
     * userId is also the key of the cached subscription row.
     */
    private String userId, deviceId;

    /**
     * One pattern is shared by the date button text, the counters cache key and the match against
     * summary dates, so all three agree; Locale.ROOT keeps the text independent of the device
     * language.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    // Day requested from the counters API
    private Calendar currentDay = Calendar.getInstance();

    /**
     * expiry is the raw expiry string in seconds; activationDate and expiryDate are epoch seconds
     * and remainingTime is expiryDate minus now, also in seconds.
     */
    private String expiry;
    private long activationDate, expiryDate, remainingTime;

    /**
     * One zero point per hour 0 to 23; it is the white baseline in every drawGraph call and the
     * whole graph when a day has no traffic.
     */
    private ArrayList<PointValue> zeroValues = new ArrayList<>();
    /**
     * Kept so each request can be canceled; a canceled call reaches onFailure with isCanceled
     * true, and those callbacks skip all UI work.
     */
    private Call<GetCounters> countersCall;
    private Call<CheckSubscription> checkSubscriptionCall;

    public static GraphFragment newInstance() {
        return new GraphFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        sp = getActivity().getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        userId = sp.getString("Number", "");
        deviceId = sp.getString("DEVICE_ID", "");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_graph, container, false);

        Typeface semiboldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sfuitextsemibold.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SFUITextRegular.ttf");

        //set fonts for rtl language
        if (Utils.isRightToLeft()) {
            semiboldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FrutigerLTW20-55Roman.ttf");
            regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FrutigerLTW20-55Roman.ttf");
        }
        tvThisDeviceSavings = v.findViewById(R.id.tvThisDeviceSavings);
        tvThisDeviceSavings.setTypeface(semiboldTypeface);
        tvThisDeviceSavings.setTextSize(12);

        tvOtherDeviceSavings = v.findViewById(R.id.tvOtherDeviceSavings);
        tvOtherDeviceSavings.setTypeface(semiboldTypeface);
        tvOtherDeviceSavings.setTextSize(12);

        tvRemainingBytes = v.findViewById(R.id.tvRemainingBytes);
        tvRemainingBytes.setTypeface(semiboldTypeface);
        tvRemainingBytes.setTextSize(12);

        TextView tvMyPlan = v.findViewById(R.id.tvMyPlan);
        tvMyPlan.setTypeface(semiboldTypeface);
        tvMyPlan.setTextSize(12);

        btnUpgrade = v.findViewById(R.id.btnUpgrade);
        btnUpgrade.setTypeface(semiboldTypeface);
        btnUpgrade.setTextSize(13);
        btnUpgrade.setOnClickListener(this);

        btnRenew = v.findViewById(R.id.btnRenew);
        btnRenew.setTypeface(semiboldTypeface);
        btnRenew.setOnClickListener(this);

        myWebView = v.findViewById(R.id.webView);
        WebSettings webSettings = myWebView.getSettings();
        // The pie chart is drawn by script in the loaded HTML, so the chart stays blank without
        // JavaScript.
        webSettings.setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient());

        // Returning true consumes every touch, so the chart page cannot be scrolled or zoomed.
        myWebView.setOnTouchListener((v1, event) -> true);

        TextView tvBandwidthConsumption = v.findViewById(R.id.tvBandwidthConsumption);
        tvBandwidthConsumption.setTypeface(regularTypeface);
        tvBandwidthConsumption.setTextSize(15);

        TextView tvTraffic = v.findViewById(R.id.tvTraffic);
        tvTraffic.setTypeface(regularTypeface);
        tvTraffic.setTextSize(16);

        tvHourlyAverage = v.findViewById(R.id.tvHourlyAverage);
        tvHourlyAverage.setTypeface(regularTypeface);
        tvHourlyAverage.setTextSize(12);

        tvThisMonthUsage = v.findViewById(R.id.tvThisMonthUsage);
        tvThisMonthUsage.setTypeface(regularTypeface);
        tvThisMonthUsage.setTextSize(13);

        TextView tvThisMonth = v.findViewById(R.id.tvThisMonth);
        tvThisMonth.setTypeface(regularTypeface);
        tvThisMonth.setTextSize(12);

        lineChart = v.findViewById(R.id.lineChart);
        todayBtn = v.findViewById(R.id.btnToday);

        todayBtn.setTypeface(regularTypeface);
        todayBtn.setTextSize(11);

        // Initialised when fragment creates
        String dateStringCreate = formatter.format(currentDay.getTime());
        todayBtn.setText(dateStringCreate);
        // Unlike the next and previous buttons, this resets to the present moment and reruns the
        // whole subscription check, which ends by loading counters for that day.
        todayBtn.setOnClickListener(v1 -> {
            currentDay = Calendar.getInstance();
            String dateString = formatter.format(currentDay.getTime());
            todayBtn.setText(dateString);
            checkSub();
        });

        TextView btnNextDay = v.findViewById(R.id.btnNextDay);
        btnNextDay.setTypeface(regularTypeface);
        btnNextDay.setTextSize(11);
        btnNextDay.setOnClickListener(v12 -> {
            // currentDay is changed in place and has no upper or lower bound, so days can move
            // into the future without limit.
            currentDay.add(Calendar.DATE, 1);
            String dateString = formatter.format(currentDay.getTime());
            todayBtn.setText(dateString);
            getCounterAPI(currentDay);
        });

        TextView btnPreviousDay = v.findViewById(R.id.btnPreviousDay);
        btnPreviousDay.setTypeface(regularTypeface);
        btnPreviousDay.setTextSize(11);
        btnPreviousDay.setOnClickListener(v13 -> {
            currentDay.add(Calendar.DATE, -1);

            String dateString = formatter.format(currentDay.getTime());
            todayBtn.setText(dateString);
            getCounterAPI(currentDay);
        });

        // The field outlives the view, so onCreateView can run again on the same instance; without
        // clear() a second run would leave 48 points.
        zeroValues.clear();
        for (int i = 0; i < 24; i++) {
            zeroValues.add(new PointValue(i, 0));
        }
        // Drawn at once so the chart has axes before any answer arrives.
        drawGraph(zeroValues);

        checkSub();

        // A returning view gets the child fragment that the child fragment manager restores.
        if (getChildFragmentManager().findFragmentById(R.id.vpn_state_frag) == null)
            getChildFragmentManager().beginTransaction().add(R.id.vpn_state_frag, new VpnStateFragment()).commit();
        Log.d(TAG, "onViewCreated");
        return v;
    }

    //Set scale for WebView
    private int getScale() {
        // Uses the WebView's current height; before layout this is 0, which makes the returned
        // scale 0.
        Double val = Double.valueOf(myWebView.getHeight()) / HTML_CONTENT_HEIGHT;
        val = val * PERCENTAGE_OF_SCALE;
        return val.intValue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Runs before onDetach, so mainActivity is still set here.
        mainActivity.dismissDialog();

        // Canceling makes the pending callbacks see isCanceled and leave the views and database
        // alone.
        if (checkSubscriptionCall != null) {
            checkSubscriptionCall.cancel();
        }

        if (countersCall != null) {
            countersCall.cancel();
        }
    }

    //Write contents to 3D circled pie chart html file
    private void writeToFile(String data, Context context) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput("pieChart.html", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Read content of the html file : pieChart.html when need to pass value to Javascript

    private String readFromFile(Context context) {
        // Lines are joined without line breaks, so the stored HTML must not rely on them; the
        // generated script ends each statement with a semicolon or a bracket. A missing file, as
        // on a first run before any write, returns "".
        String s = "";
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput("pieChart.html");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                s = stringBuilder.toString();
                System.out.println("Saved Html is : " + s);
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return s;
    }

    // Update the plan texts and the pie chart, then load the counters of the current day
    public void checkSubscriptionUpdateUi() {
        // Plan message for inactive subscription
        String status = sp.getString("PackageStatus", "active");
        if (status.equalsIgnoreCase("inactive")) {
            // Inactive with an expiry shows the expiry date and zero remaining days and swaps the
            // upgrade button for renew; inactive without an expiry shows placeholder text.
            if (!TextUtils.isEmpty(expiry)) {
                // expiry is in seconds.
                expiryDate = Long.parseLong(expiry);
                String date = DateFormat.getDateInstance().format(Utils.getDateFromTimestamp(expiryDate));
                tvThisDeviceSavings.setText(getString(R.string.expired, date));
                tvOtherDeviceSavings.setText(R.string.subscription_inactive);
                tvRemainingBytes.setText(getString(R.string.plan_remaining_days, "0"));
                btnUpgrade.setVisibility(View.GONE);
                btnRenew.setVisibility(View.VISIBLE);
            } else {
                tvThisDeviceSavings.setText(R.string.inactive_savings);
                tvOtherDeviceSavings.setText(R.string.inactive_savings);
                tvRemainingBytes.setText(R.string.inactive_savings);
            }
        } else {
            if (!TextUtils.isEmpty(expiry)) {
                // Plan with an expiry date
                DateFormat dateFormat = DateFormat.getDateInstance();
                String activationDateString = dateFormat.format(Utils.getDateFromTimestamp(activationDate));
                String expiryDateString = dateFormat.format(Utils.getDateFromTimestamp(expiryDate));
                // Seconds are scaled by ONE_SECOND and divided by ONE_DAY, and the int cast
                // truncates toward zero, so less than a full day left shows 0.
                String remainingDaysString = String.valueOf((int) ((remainingTime * Constants.ONE_SECOND) / Constants.ONE_DAY));

                tvThisDeviceSavings.setText(getString(R.string.plan_activation_date, activationDateString));
                tvOtherDeviceSavings.setText(getString(R.string.plan_expiry_date, expiryDateString));
                tvRemainingBytes.setText(getString(R.string.plan_remaining_days, remainingDaysString));
            } else {
                // Plan without an expiry date
                String thisDeviceSavingsText;
                // Exactly "0" selects the zero-megabyte string; any other value is parsed as a
                // long byte count for convertBytes.
                if (thisDeviceSavings.equalsIgnoreCase("0")) {
                    thisDeviceSavingsText = getString(R.string.zero_megabyte);
                } else {
                    thisDeviceSavingsText = Utils.convertBytes(Long.parseLong(thisDeviceSavings));
                }

                String otherDeviceSavingsText;
                if (otherDeviceSavings.equalsIgnoreCase("0")) {
                    otherDeviceSavingsText = getString(R.string.zero_megabyte);
                } else {
                    otherDeviceSavingsText = Utils.convertBytes(Long.parseLong(otherDeviceSavings));
                }

                String remainingBytesText;
                if (remainingBytes.equalsIgnoreCase("0")) {
                    remainingBytesText = getString(R.string.zero_megabyte);
                } else {
                    remainingBytesText = Utils.convertBytes(Long.parseLong(remainingBytes));
                }
                tvThisDeviceSavings.setText(getString(R.string.device_saving, thisDeviceSavingsText));
                tvOtherDeviceSavings.setText(getString(R.string.other_device_savings, otherDeviceSavingsText));
                tvRemainingBytes.setText(getString(R.string.remaining_bytes, remainingBytesText));
            }
        }

        // Get last saved pie chart html file content
        String html = readFromFile(getActivity());
        // The scale is set before loading so the fixed 140x130 chart div fits the WebView height.
        myWebView.setInitialScale(getScale());

        // The asset base URL lets the relative js/loader.js in the HTML resolve to the bundled
        // script.
        myWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        Log.d(TAG, "checkSubscriptionUpdateUi");

        // Every subscription refresh also reloads the counters for the selected day.
        getCounterAPI(currentDay);
    }

    /**
     * Public entry that reruns the whole subscription, pie and counters sequence.
     */
    public void refreshGraph() {
        checkSub();
    }

    private void checkSub() {
        // A detached fragment has no activity, so nothing is requested.
        if (getActivity() == null) return;

        mainActivity.showProgressDialogMessageBottom();

        checkSubscriptionCall = ApiClient.getClient().checkSubscription("YOUR_API_KEY", userId, deviceId);
        checkSubscriptionCall.enqueue(new Callback<CheckSubscription>() {
            @Override
            public void onResponse(Call<CheckSubscription> call, Response<CheckSubscription> response) {
                CheckSubscription res = response.body();
                // An error status comes with no body: it counts as a failed request, so the cached
                // answer stays and is shown.
                if (res == null) {
                    // A non-canceled call is passed on, so the cached-answer path below runs.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Saved before processing so the cache holds the newest answer even if processing
                // later throws.
                saveGetSubscription(res, userId);
                processGetSubscription(res);
            }

            @Override
            public void onFailure(Call<CheckSubscription> call, Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) { // ignore callback of a canceled call
                    // saveGetSubscription deletes the first row for this user before inserting, so
                    // normally a single row matches.
                    List<CheckSubTable> list = mainActivity.getDaoSession().getCheckSubTableDao().queryBuilder().where(CheckSubTableDao.Properties.UserId.eq(userId)).list();

                    if (list.size() > 0) {
                        String json = list.get(0).getJson();
                        Gson gson = new Gson();
                        CheckSubscription res = gson.fromJson(json, CheckSubscription.class);
                        processGetSubscription(res);
                    } else {
                        // Parse-type errors are logged with the last JSON body the logging
                        // interceptor saw; any other error is logged as a network error.
                        if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                            Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                        } else {
                            Utils.logNetworkError(call.request().url().toString());
                        }
                        Toast.makeText(mainActivity, R.string.check_connection, Toast.LENGTH_LONG).show();
                        // With no cache the UI is refreshed from the current field values, which
                        // also triggers the counters request.
                        checkSubscriptionUpdateUi();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when detached; otherwise it replaces the user's cached row with the answer
     * serialized by Gson.
     */
    public void saveGetSubscription(CheckSubscription checkSubscription, String userId) {
        if (mainActivity == null) return;
        DaoSession daoSession = mainActivity.getDaoSession();
        List<CheckSubTable> check_sub_list = daoSession.getCheckSubTableDao().queryBuilder().where(CheckSubTableDao.Properties.UserId.eq(userId)).list();

        //empty the table no need to have duplicate
        if (check_sub_list.size() > 0) {
            Log.d(TAG, "Remove table by id " + userId);
            daoSession.delete(check_sub_list.get(0));
        }

        Gson gson = new Gson();
        String json = gson.toJson(checkSubscription);
        CheckSubTable checkSubTable = new CheckSubTable();
        checkSubTable.setUserId(userId);
        checkSubTable.setJson(json);
        daoSession.insert(checkSubTable);
    }

    /**
     * A null status name counts as inactive. A name that is neither active nor inactive changes no
     * field, so the pie and texts repeat the earlier values.
     */
    public void processGetSubscription(CheckSubscription checkSubscription) {
        String name = checkSubscription.getStatus().getSubscriptionStatus();
        Log.d(TAG, "mainActivity " + getActivity());
        if (name == null || name.equalsIgnoreCase("inactive")) {
            sp.edit().putString("PackageStatus", "inactive").apply();
            sp.edit().putBoolean("pref_plan_limited", true).apply();
            expiry = checkSubscription.getStatus().getExpiry();
            // An inactive plan also disconnects the VPN through the activity.
            mainActivity.disconnectVpn();

            // Only the first inactive result switches to the plans. The flag is cleared on an
            // active result, so each lapse navigates once.
            if(!mainActivity.isSubscriptionWasInactive()) {
                mainActivity.selectItem(MainActivity.MENU_SUBSCRIPTION);
                mainActivity.setSubscriptionWasInactive(true);
            }

            // These map to the pie rows in reverse (remainingBytes to the first row,
            // otherDeviceSavings to the second, thisDeviceSavings to the third), so an inactive
            // plan draws one full slice in the third color.
            thisDeviceSavings = "100";
            otherDeviceSavings = "0";
            remainingBytes = "0";

        } else if (name.equalsIgnoreCase("active")) {
            mainActivity.setSubscriptionWasInactive(false);
            sp.edit().putString("PackageStatus", "active").apply();

            expiry = checkSubscription.getStatus().getExpiry();
            if (!TextUtils.isEmpty(expiry)) {
                sp.edit().putBoolean("pref_plan_limited", false).apply();
                // With an expiry the pie shows time rather than bytes: elapsed seconds since
                // activation against seconds left. Activated 10 days ago with 20 days left gives a
                // third in the third color and two thirds in the first.
                activationDate = Long.parseLong(checkSubscription.getStatus().getActivationDate());
                expiryDate = Long.parseLong(checkSubscription.getStatus().getExpiry());
                // Milliseconds divided by ONE_SECOND give epoch seconds, the unit of the
                // activation and expiry values.
                long todayDate = Calendar.getInstance().getTimeInMillis() / Constants.ONE_SECOND;
                remainingTime = expiryDate - todayDate;
                long activationTime = todayDate - activationDate;
                otherDeviceSavings = "0";
                thisDeviceSavings = String.valueOf(activationTime);
                remainingBytes = String.valueOf(remainingTime);
            } else {
                sp.edit().putBoolean("pref_plan_limited", true).apply();
                System.out.println("name" + name);
                thisDeviceSavings = checkSubscription.getDeviceSavings();

                // Savings below -1 are shown as zero
                if (Double.parseDouble(thisDeviceSavings) < -1)
                    thisDeviceSavings = "0";

                otherDeviceSavings = checkSubscription.getOtherDevicesSavings();
                remainingBytes = checkSubscription.getStatus().getRemainingBytes();
            }
        }

        System.out.println("thisDeviceSaving  " + thisDeviceSavings);
        System.out.println("otherDeviceSavings  " + otherDeviceSavings);
        System.out.println("remainingBytesname  " + remainingBytes);

        // Each %s comes through toJsNumber, so a non-numeric value becomes 0 and no other text
        // enters the script. Row order is first, second, third with colors #178AA2, #E59A10 and
        // #D9001F.
        String data = String.format("<html>\n" +
                "  <head>\n" +
                "    <script type=\"text/javascript\" src=\"js/loader.js\"></script>\n" +
                "\t<script type=\"text/javascript\">\n" +
                "      google.charts.load(\"current\", {packages:[\"corechart\"]});\n" +
                "      google.charts.setOnLoadCallback(drawChart);\n" +
                "      function drawChart() {\n" +
                "        var data = google.visualization.arrayToDataTable([\n" +
                "          ['Task', 'Hours per Day'],\n" +
                "          ['Work',     %s],\n" +
                "          ['Eat',      %s],\n" +
                "          ['Commute',  %s],          \n" +
                "        ]);\n" +
                "\n" +
                "        var options = {\n" +
                "          title: '',\n" +
                "          is3D: true,\t\t  \n" +
                "          pieStartAngle: -90,\t\t  " +
                "legend: 'none',\n" +
                "\t\t  tooltip: { trigger: 'none' },\n" +
                "\t\t  enableInteractivity:false,\n" +
                "\t\t  colors:['#178AA2','#E59A10','#D9001F'],\t\t  pieSliceText:'none',\t\t" +
                "\u00a0chartArea: {top:0,right:0,bottom:0,left:0},\n" +
                "        };\n" +
                "\n" +
                "        var chart = new google.visualization.PieChart(document.getElementById('piechart_3d'));\n" +
                "        chart.draw(data, options);\n" +
                "      }\n" +
                "    </script>\n" +
                "  </head>\n" +
                "  <body><div id=\"piechart_3d\" style=\"margin-left:auto;margin-right:auto; width:140px; height:130px; \"></div></body>\n" +
                "</html>", toJsNumber(remainingBytes), toJsNumber(otherDeviceSavings), toJsNumber(thisDeviceSavings));

        // Save to file such that we can read it conveniently later
        writeToFile(data, getActivity());
        // The file written just above is read straight back by checkSubscriptionUpdateUi.
        checkSubscriptionUpdateUi();
    }

    // Numeric value as it is placed into the pie chart script
    private static String toJsNumber(String value) {
        if (value == null) {
            return "0";
        }
        try {
            Double.parseDouble(value);
            return value.trim();
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    private void drawGraph(ArrayList<PointValue> value) {
        // Flat white line of zero values for the full 24 hours
        Line stickLine = new Line(zeroValues).setColor(Color.WHITE).setCubic(false).setFilled(false);
        stickLine.setPointRadius(1);
        stickLine.setStrokeWidth(1);
        stickLine.setHasLabels(false);

        Line line = new Line(value).setColor(Color.WHITE).setCubic(true);

        lineChart.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
                Log.d(TAG, "lineIndex " + lineIndex + " pointIndex " + pointIndex + " point value point value X " + point.getX() + "point value Y" + point.getY());
                // A touch on the baseline selects the point at the same index on the usage line,
                // so only usage values get labels.
                if (lineIndex == 0) {
                    // Select the matching point of the usage line instead
                    SelectedValue sv = new SelectedValue();
                    sv.set(1, pointIndex, SelectedValue.SelectedValueType.LINE);
                    lineChart.selectValue(sv);
                }
            }

            @Override
            public void onValueDeselected() {

            }
        });

        lineChart.setValueTouchEnabled(true);
        lineChart.setValueSelectionEnabled(true);

        line.setHasLabelsOnlyForSelected(true);

        List<Line> lines = new ArrayList<Line>();
        lines.add(stickLine);
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setLines(lines);
        lineChart.setLineChartData(data);

        line.setFormatter((chars, value1) -> {
            ValueFormatterHelper formatterHelper = new ValueFormatterHelper();
            formatterHelper.setAppendedText(" MB Consumed".toCharArray());
            // Labels show two decimals plus the suffix, so 12.5 appears as "12.50 MB Consumed".
            return formatterHelper.formatFloatValueWithPrependedAndAppendedText(chars, value1.getY(), 2);
        });

        line.setCubic(true);
        line.setFilled(true);
        line.setHasLines(true);
        line.setHasPoints(true);
        line.setPointRadius(3);
        line.setStrokeWidth(2);

        Axis axisX = new Axis();
        axisX.setHasTiltedLabels(true);
        axisX.setHasLines(true);
        axisX.setName("Time");

        // Y axis without grid lines
        data.setAxisYLeft(new Axis().setHasLines(false));

        data.setAxisXBottom(axisX);
        data.setBaseValue(0);
        lineChart.setLineChartData(data);
        lineChart.setInteractive(true);
        lineChart.setZoomEnabled(false);

        // Starts from the chart's full viewport and pins the Y range; a maximum of 37.2 gives a
        // top of 42.2, leaving 5 MB of headroom.
        Viewport v = new Viewport(lineChart.getMaximumViewport());
        // Place until max value + 5 on Y axis
        v.top = maxValueGraph + 5;
        // Min value is 0
        v.bottom = 0;
        lineChart.setMaximumViewport(v);
        lineChart.setCurrentViewport(v);
    }

    /**
     * Shows the progress dialog, cancels any earlier counters call, and requests counters for the
     * given day; the answer is cached by date, and on failure the cached copy for that date is
     * drawn if present.
     */
    public void getCounterAPI(final Calendar calendar) {
        mainActivity.showProgressDialogMessageBottom();

        // Time zone offset in hours
        double timeZoneOffsetDouble = (double) TimeZone.getDefault().getOffset(new Date().getTime()) / Constants.ONE_HOUR;

        // Request parameters in string format
        String timeOffset = String.valueOf(timeZoneOffsetDouble);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so one is added: January is sent as "1".
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // The cache key is the day requested, taken now: next and previous change the calendar in
        // place while the request is under way.
        final String date = formatter.format(calendar.getTime());

        // A request for another day still under way is dropped, so that its late answer draws
        // nothing under this day.
        if (countersCall != null) {
            // A call already canceled, or already finished, is canceled again without harm; its
            // onFailure sees isCanceled and returns.
            countersCall.cancel();
        }
        countersCall = ApiClient.getClient().getDeviceCountersNew("YOUR_API_KEY", deviceId, timeOffset, year, month, day);
        countersCall.enqueue(new Callback<GetCounters>() {
            @Override
            public void onResponse(Call<GetCounters> call, Response<GetCounters> response) {
                // The dialog closes before the body check, and the failure path closes it again
                // without harm.
                mainActivity.dismissDialog();
                GetCounters res = response.body();
                // An error status comes with no body: it counts as a failed request.
                if (res == null) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Stored under the date captured when the request started, not under currentDay
                // now.
                saveGetCounters(res, date);
                processGetCounters(res);
            }

            @Override
            public void onFailure(Call<GetCounters> call, Throwable t) {
                t.printStackTrace();
                // Calls canceled by a newer request or by onDestroy leave the UI untouched.
                if (!call.isCanceled()) {  // ignore callback of a canceled call
                    mainActivity.dismissDialog();
                    GetCounterTableDao table = mainActivity.getDaoSession().getGetCounterTableDao();
                    List<GetCounterTable> list = table.queryBuilder().where(GetCounterTableDao.Properties.Date.eq(date)).list();
                    if (list.size() > 0) {
                        String json = list.get(0).getJson();
                        Gson gson = new Gson();
                        GetCounters res = gson.fromJson(json, GetCounters.class);
                        processGetCounters(res);
                    } else {
                        if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                            Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                        } else {
                            Utils.logNetworkError(call.request().url().toString());
                        }

                        Toast.makeText(mainActivity, R.string.check_connection, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Keyed by date alone, so a cached day is shared by whichever device fetched it last; the
     * first matching row is deleted before the insert.
     */
    public void saveGetCounters(GetCounters getCounters, String date) {
        DaoSession daoSession = mainActivity.getDaoSession();
        List<GetCounterTable> getCounterTableList = daoSession.getGetCounterTableDao().queryBuilder().where(GetCounterTableDao.Properties.Date.eq(date)).list();

        //empty the table no need to have duplicate
        if (getCounterTableList.size() > 0) {
            daoSession.delete(getCounterTableList.get(0));
        }

        Gson gson = new Gson();
        String json = gson.toJson(getCounters);
        GetCounterTable getCounterTable = new GetCounterTable();
        getCounterTable.setDate(date);
        getCounterTable.setJson(json);
        daoSession.insert(getCounterTable);
    }

    /**
     * Draws the hourly points, then sets the hourly average and monthly usage texts; the summary
     * and info parts are read even when the traffic list is empty.
     */
    public void processGetCounters(GetCounters getCounters) {

        GetCounters.DeviceUsage devUsage = getCounters.getDeviceUsage();
        ArrayList<PointValue> values = new ArrayList<PointValue>();
        // Reset first so an empty day keeps the Y axis at 0 to 5 instead of the previous day's
        // scale.
        maxValueGraph = 0f;
        Float value;
        // Get traffic total in bytes, then convert it to mb, setup for pointX and pointY
        ArrayList<GetCounters.DeviceUsage.Traffic> trafficList = devUsage.getTrafficList();
        if (trafficList == null || trafficList.isEmpty()) {
            Log.d(TAG, "No traffic message No Traffic");
            drawGraph(zeroValues);
        } else {

            // A TreeMap orders points by hour, and a repeated hour keeps the last total: hours
            // "14", "2", "14" give keys 2 and 14, with 14 holding the second value.
            SortedMap<Integer, String> sortedMap = new TreeMap<>();

            for (GetCounters.DeviceUsage.Traffic traffic : trafficList) {
                Integer key = Integer.parseInt(traffic.getHour());
                sortedMap.put(key, traffic.getTotal());
            }

            Set<Integer> set = sortedMap.keySet();
            for (Integer key : set) {
                long byte_value = Long.valueOf(sortedMap.get(key));
                value = Utils.convertBytesToMegabytes(byte_value);

                if (value > maxValueGraph) {
                    maxValueGraph = value;
                }

                values.add(new PointValue(key, value));
            }

            drawGraph(values);
        }

        // Initialization
        float average = 0;
        ArrayList<GetCounters.DeviceUsage.Summary> sumArray = devUsage.getSummaryList();

        // Loop through all summary values, find the current day
        if (sumArray != null) {
            Log.d(TAG, "summary array size " + sumArray.size());
            // The last summary whose date equals currentDay wins; with none, the average stays 0.
            String dateString = formatter.format(currentDay.getTime());
            for (GetCounters.DeviceUsage.Summary referSummary : sumArray) {
                if (referSummary.getDate().equalsIgnoreCase(dateString)) {
                    average = referSummary.getAverage();
                }
            }
        }

        // The average is passed through the bytes-to-megabytes conversion, so it is treated as
        // bytes.
        tvHourlyAverage.setText(getString(R.string.hourly_average, Utils.convertBytesToMegabytes(average)));
        tvThisMonthUsage.setText(Utils.convertBytes(Long.valueOf(devUsage.getInfo().getMonthlyUsage())));
    }

    @Override
    public void onClick(View view) {
        // Upgrade and renew both open the plans screen as the subscription menu item.
        switch (view.getId()) {
            case R.id.llGraph:
                Log.d(TAG, "llGraph onClick");
                Toast.makeText(getActivity(), R.string.graph_message, Toast.LENGTH_LONG).show();
                break;
            case R.id.btnUpgrade:
            case R.id.btnRenew:
                ((MainActivity) getActivity()).replaceFragment(new PlansFragment(), MainActivity.MENU_SUBSCRIPTION, true);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity stays null when the host is not a MainActivity, and most methods here
        // dereference it.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
            Log.d(TAG, "onAttach " + getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to the activity; onDestroy has already
        // canceled the calls that would use it.
        mainActivity = null;
        Log.d(TAG, "onDetach");
    }
}
