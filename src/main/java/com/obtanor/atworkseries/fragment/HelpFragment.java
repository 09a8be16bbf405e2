/*
 * Shows a bundled HTML help page from the app's assets in a WebView, either as a dialog opened
 * through showHelp or embedded in a screen with an options menu. showHelp sets the dialog flag and
 * the page before showing, and onCreate turns that flag into dialog mode and menu visibility.
 * onViewCreated chooses the asset path for the page, sets the dialog title, and loads the HTML.
 * Links tapped inside the page load back into the same WebView.
 */
package com.obtanor.atworkseries.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import app.dialogs.BaseFragment;

import java.io.IOException;

public class HelpFragment extends BaseFragment {

    /**
     * False unless showHelp set it, so a fragment created any other way runs embedded and shows
     * the menu.
     */
    private boolean isDialog;
    private HelpPage page = HelpPage.DEFAULT;

    /**
     * Only BILLING_OPTIONS has its own file; every other value, including INVOICELINE, INVOICEBODY
     * and PAYMENT_ACCEPT, shows the index page under the general help title. As a side effect it
     * sets the dialog title.
     */
    private String getHelpPage() {
        String help = "help/index.html";
        switch (page) {
            case BILLING_OPTIONS: {
                help = "help/billing/billing_options.html";
                setDialogTitle(getString(R.string.title_screen_billing_options));
                break;
            }
            default: {
                setDialogTitle(getString(R.string.title_screen_help));
            }
        }
        return help;
    }

    private void setDialogTitle(String title) {
        // An embedded fragment has no dialog, so the title is set only in dialog mode.
        if (isDialog) {
            getDialog().setTitle(title);
        }
    }

    public static HelpFragment showHelp(androidx.fragment.app.FragmentManager manager, HelpPage page) {
        HelpFragment fragment = new HelpFragment();
        fragment.isDialog = true;
        fragment.page = page;
        fragment.show(manager, "help_dialog");
        return fragment;
    }

    protected void loadPage(String url) {
        WebView web1 = (WebView) getView().findViewById(R.id.content);
        // Keep followed links inside this view instead of handing them to a browser.
        web1.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                web1.loadUrl(url);
                return true;
            }
        });
        web1.getSettings();
        try {
            // The asset is read as a string and loaded with a base URL in the help folder, so
            // relative links and images in the page resolve against that folder.
            String html = AppUtils.readStreamToString(getResources().getAssets().open(url));
            web1.loadDataWithBaseURL("file:///android_asset/help/", html, "text/html", "UTF-8", null);
        } catch (IOException e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works because showHelp assigns isDialog before show(), which is what later triggers
        // onCreate.
        setHasOptionsMenu(!isDialog);
        setShowsDialog(isDialog);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.help, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes the hosting activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_home) {
            loadPage("help/index.html");
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists, because loadPage looks up the WebView through
        // getView().
        loadPage(getHelpPage());
    }

    public enum HelpPage {
        DEFAULT, BILLING_OPTIONS, INVOICELINE, INVOICEBODY, PAYMENT_ACCEPT
    }
}
