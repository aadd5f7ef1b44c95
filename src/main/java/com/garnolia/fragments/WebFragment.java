/*
 * Shows the page at the URL argument in a WebView with pull-to-refresh, and sets the activity
 * title from the title argument. newInstance stores both arguments; onCreateView sets the title,
 * and onViewCreated configures the WebView and loads the URL. The receivedError flag ties the
 * client callbacks together: a main-frame error hides the WebView and shows an alert, and the flag
 * keeps onPageCommitVisible from revealing it again until a swipe or a new load clears the flag.
 */
package com.garnolia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.utils.Log;

public class WebFragment extends Fragment {
    public static final String TAG = WebFragment.class.getSimpleName();
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_URL = "ARG_URL";

    private MainActivity mainActivity;
    private WebView webView;
    private View progressLoading;
    private SwipeRefreshLayout swipeContainer;
    private boolean receivedError = false;

    /**
     * Title and URL travel in the arguments bundle, so they are still there when the system
     * recreates the fragment.
     */
    public static WebFragment newInstance(String title, String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web, container, false);
        setScreenTitle();
        return view;
    }

    private void setScreenTitle() {
        mainActivity.setTitle(getScreenTitle());
    }

    /**
     * Returns "" when there are no arguments or the title is null or empty.
     */
    public String getScreenTitle() {

        if (getArguments() != null) {
            String title = getArguments().getString(ARG_TITLE);
            if (title != null && !title.isEmpty()) {
                return title;
            }
        }

        return "";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View contentView) {
        progressLoading = contentView.findViewById(R.id.progressLoading);
        webView = contentView.findViewById(R.id.webView);

        swipeContainer = contentView.findViewById(R.id.swipeContainer);
        // The flag is cleared before reloading so the WebView can become visible again if the
        // reload succeeds.
        swipeContainer.setOnRefreshListener(() -> {
            swipeContainer.setRefreshing(true);
            receivedError = false;
            webView.reload();
        });

        webView.setVerticalScrollBarEnabled(true);
        webView.requestFocus();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(getWebViewClient());

        loadPage();
    }

    private void loadPage() {
        receivedError = false;

        // Without arguments there is no URL to load, so the fragment leaves through the activity's
        // back handling.
        if (getArguments() != null) {
            String url = getArguments().getString(ARG_URL);
            webView.loadUrl(url);
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                Log.v(TAG, "onPageFinished");
                // This also runs after failed loads, so the spinner and the refresh indicator stop
                // in both cases.
                progressLoading.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
            }

            // Shows the WebView once the new page starts drawing, unless this load already failed.
            public void onPageCommitVisible(WebView view, String url) {
                Log.v(TAG, "onPageCommitVisible");
                if (!receivedError) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                Log.v(TAG, "onReceivedError request = " + request);

                // This overload also fires for failed subresources, such as an image, which leave
                // the page as it is. A failed page is hidden, and the flag keeps it hidden.
                if (!request.isForMainFrame()) {
                    return;
                }
                receivedError = true;
                progressLoading.setVisibility(View.GONE);
                Log.v(TAG, "webView.setVisibility(View.GONE)");
                webView.setVisibility(View.GONE);
                showLoadingError();

                super.onReceivedError(view, request, error);
            }
        };
    }

    private void showLoadingError() {
        // Skipped when the fragment is detached, since getContext returns null then.
        if (getContext() != null)
            new AlertDialog.Builder(getContext())
            .setTitle(R.string.alert)
            .setMessage(R.string.network_error)
            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
            .show();
    }
}
