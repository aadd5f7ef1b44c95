/*
 * Walks MainActivity's navigation drawer. Each item must open its fragment with the matching
 * action-bar title, and Back must return to the dashboard. The terms, policy and support items
 * must show their page, their text or their chat link. pick() clicks a drawer position and idles
 * the main looper so the fragment switch has run before any check.
 */
package com.garnolia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.fragments.GraphFragment;
import com.garnolia.fragments.PlansFragment;
import com.garnolia.fragments.PrivacyPolicyFragment;
import com.garnolia.fragments.SettingsFragment;
import com.garnolia.fragments.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

import lecho.lib.hellocharts.view.LineChartView;

/** The drawer's items, their titles and Back; the terms, policy and support items. */
public class DrawerTest extends AppTestBase {
    private MainActivity activity;

    private void pick(int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        // Without idling, the fragment switch queued by the click would not yet have run when the
        // test reads the current fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void eachItemOpensItsScreenWithItsTitleAndBackRestoresTheDashboard() throws Exception {
        signedIn("15550108201", "drawer-dev-1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The titles come from a string array indexed by the same MENU_ positions as the drawer
        // items.
        String[] titles = activity.getResources().getStringArray(R.array.navigation_drawer_items_array);
        assertEquals(titles[MainActivity.MENU_DASHBOARD], title());
        // Indexed by drawer position, so its order must follow the MENU_ constants. Each position
        // the loop picks must hold a class here, or isInstance would be called on null.
        Class<?>[] screens = {GraphFragment.class, SettingsFragment.class, PlansFragment.class, null, WebFragment.class, PrivacyPolicyFragment.class};
        for (int position : new int[]{MainActivity.MENU_SETTINGS, MainActivity.MENU_SUBSCRIPTION, MainActivity.MENU_TERMS, MainActivity.MENU_PRIVACY_POLICY}) {
            pick(position);
            assertTrue(screens[position].isInstance(activity.getCurrentFragment()));
            assertEquals(titles[position], title());
            activity.onBackPressed();
            // Back also queues work on the main looper, so the looper is idled before checking
            // that the dashboard is back.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getCurrentFragment() instanceof GraphFragment);
            assertEquals(titles[MainActivity.MENU_DASHBOARD], title());
        }
        // The dashboard made again after Back draws the same 24-hour backbone.
        assertEquals(24, ((LineChartView) activity.findViewById(R.id.lineChart)).getLineChartData().getLines().get(0).getValues().size());
    }

    @Test
    public void termsPolicyAndSupport() throws Exception {
        signedIn("15550108202", "drawer-dev-2");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pick(MainActivity.MENU_TERMS);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("https://api.vendor.example/portableapi/terms.html", shadowOf(web).getLastLoadedUrl());
        // A failed image leaves the page to be shown, with no error dialog.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A proxy stands in for the request. isForMainFrame answers false, so the error belongs to
        // a sub-resource, and every other method returns the string "image"; the error argument
        // itself is null.
        client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : "image"), null);
        // Committing the page must leave the WebView visible despite the sub-resource error.
        client.onPageCommitVisible(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pick(MainActivity.MENU_PRIVACY_POLICY);
        View policy = activity.getCurrentFragment().getView();
        // The policy text is shown in full, and the fragment hides its own toolbar inside the main
        // activity.
        assertEquals(activity.getString(R.string.privacy_policy_text), ((TextView) policy.findViewById(R.id.privacy_police_tv)).getText().toString());
        assertEquals(View.GONE, policy.findViewById(R.id.toolbar).getVisibility());

        pick(MainActivity.MENU_SUPPORT);
        // The support item leaves PrivacyPolicyFragment as the current fragment; its visible
        // effect is the view intent checked below.
        assertTrue(activity.getCurrentFragment() instanceof PrivacyPolicyFragment);
        // next() skips any earlier intents that are not a view action.
        Intent chat = SettingsAccountTest.next(activity, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("https://api.whatsapp.com/send?phone=15550100100", chat.getDataString());
    }
}
