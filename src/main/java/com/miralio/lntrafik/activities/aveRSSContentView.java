/*
 * Shows one RSS entry, passed in through the launching intent's extras, as HTML in a WebView, with
 * a share bar below it. onCreate copies the extras into fields and builds the page only when the
 * network is connected. It then registers Facebook, Twitter and email providers on the share bar.
 * After a provider authenticates, ResponseListener posts the entry's link through the adapter, and
 * MessageListener reports the outcome in a toast; choosing mail also opens the system chooser with
 * the title and link.
 */
package com.miralio.lntrafik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.NetworkHelper;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class aveRSSContentView extends AveActivity {

    private NetworkHelper networkHelper = new NetworkHelper(this);

    private MiraLioApplication app;
    private int screenId,itemPosition;
    /**
     * title, desc, link and pubdate are filled from the intent in onCreate; ResponseListener reads
     * title and link again later, when the entry is shared.
     */
    public String title;
    public String desc;
    public String link;
    public String pubdate;
    public static final String KEY_ITEM = "item"; // parent node
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESC = "description";
    public static final String KEY_PUBDATE = "pubDate";
    public static final String KEY_LINK = "link";
    public static final String KEY_IMG = "url";
    private ListView list;
    private ProgressDialog progressDialog;
    SocialAuthAdapter socialAdapter;
    boolean status;
    private WebView rssWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_content);

        app = (MiraLioApplication) this.getApplication();
        context = this.getApplicationContext();
        // Every extra read here comes from the intent that aveRSSView builds on an item click;
        // getExtras() must return a bundle, because each call dereferences it directly.
        screenId = getIntent().getExtras().getInt("screenId");

        // load data from previous intent
        title = getIntent().getExtras().getString("title");
        desc = getIntent().getExtras().getString("desc");
        link = getIntent().getExtras().getString("link");
        pubdate = getIntent().getExtras().getString("pubdate");
        itemPosition = getIntent().getExtras().getInt("position");

        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // check network connection
        if (networkHelper.isConnected()){
            // Try to load JSON data
            try {
                jObj = getJSON(this);

                RelativeLayout rssLayout = (RelativeLayout) findViewById(R.id.rss_content_layout);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.rss_content_overlay);

                rssLayout.setBackgroundColor(Color.WHITE);

                // Title and date are HTML-escaped, while desc is inserted as-is so the feed's own
                // markup in the description renders; String.valueOf turns a missing title or date
                // into the text "null".
                String body = "<p><B>"+TextUtils.htmlEncode(String.valueOf(title))+"</B><br><span style='color:gray;font-size:smaller;'>"+TextUtils.htmlEncode(String.valueOf(pubdate))
                        +"</span></p><p>"+desc+"</p>";

                rssWebView = (WebView) findViewById(R.id.rss_webview);
                // The page is given as text/html in UTF-8, with an empty base URL and no history
                // URL.
                rssWebView.loadDataWithBaseURL("", body, "text/html", "UTF-8", null);
                LinearLayout.LayoutParams layoutMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                // The WebView takes 88% of the device height and the share bar set below takes 8%;
                // for example, a height of 1000 gives 880 and 80.
                layoutMarginParams.height = Math.round(getDeviceHeight() * 88 / 100);
                rssWebView.setLayoutParams(layoutMarginParams);

                LinearLayout social_bar = (LinearLayout) findViewById(R.id.linearbar);
                social_bar.getLayoutParams().height = Math.round(getDeviceHeight() * 8 / 100);
                // The height was changed on the existing LayoutParams object rather than through
                // setLayoutParams, so a new layout pass must be requested explicitly.
                social_bar.requestLayout();
                // Providers are added before enable(), which attaches the share buttons to
                // social_bar.
                socialAdapter = new SocialAuthAdapter(new ResponseListener());
                socialAdapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebooksign);
                socialAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twittersign);
                socialAdapter.addProvider(SocialAuthAdapter.Provider.EMAIL, R.drawable.atsign);
                socialAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://callback.example");
                socialAdapter.enable(social_bar);

            }catch (Exception e) {
                Log.d("aveRSSContentView", String.valueOf(e));
            }
        }
    }


    /**
     * Receives the result of the share bar's provider dialog; each outcome other than success is
     * only logged.
     */
    private final class ResponseListener implements DialogListener {
        public void onComplete(Bundle values) {
            Log.d("Share-Bar","Authentication Successful");
            String providerName = values.getString("provider");

            Log.d("Share-Bar", "Provider Name = " + providerName);
            // Posts the entry's link as a status for the authenticated provider; the result comes
            // back in MessageListener.onExecute.
            socialAdapter.updateStatus(link, new MessageListener(), true);

            // For the email provider, the link is also handed to the system share chooser, with
            // the title used as both subject and chooser caption.
            if(providerName.equalsIgnoreCase("share_mail")){

                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.setType("text/plain");
                mail.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                mail.putExtra(android.content.Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(mail, title));
            }
        }

        public void onError(SocialAuthError error) {
            error.printStackTrace();
            Log.d("Share-Bar",error.getMessage());
        }

        public void onCancel() {
            Log.d("Share-Bar", "Authentication Cancelled");
        }

        public void onBack() {
            Log.d("Share-Bar", "Dialog Closed by pressing Back Key");
        }
    }
    /**
     * Turns the result of updateStatus into a toast naming the provider, or into a toast with the
     * error's localized message.
     */
    private final class MessageListener implements SocialAuthListener<Integer> {
        public void onExecute(String providerName, Integer t) {
            Integer status = t;
            // An HTTP status of 200, 201 or 204 counts as sent; any other code, such as 403, shows
            // the failure toast.
            if(status.intValue()==200||status.intValue()==201||status.intValue()==204)
                Toast.makeText(aveRSSContentView.this,"Mesaj g\u00f6nderildi "+providerName, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(aveRSSContentView.this,"Mesaj g\u00f6nderilemedi "+providerName, Toast.LENGTH_LONG).show();
        }
        public void onError(SocialAuthError e) {
            Toast.makeText(aveRSSContentView.this,e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
