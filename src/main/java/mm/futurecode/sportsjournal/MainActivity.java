/*
 * The launcher screen: a WebView on the journal's home page, or on a trusted route handed in by a
 * notification. Links that pass Policy.trustedPage stay in the WebView and all others open outside.
 * onCreate sets up the notification channels, the background job, the push topic, the
 * notification permission and the automatic update check; the menu runs the manual check.
 */
package mm.futurecode.sportsjournal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String address = request.getUrl().toString();
                if (Policy.trustedPage(address)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))); }
                catch (Exception e) { msg("Link ကို ဖွင့်မရပါ။"); }
                return true;
            }
        });
        setContentView(web);
        open(getIntent());
        ContentNotifier.channels(this);
        JournalJob.schedule(this);
        PushService.subscribe(this);
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 33);
        AppUpdate.check(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    /** Loads the route extra when Policy.trustedPage accepts it, else the home page. */
    private void open(Intent intent) {
        String route = intent.getStringExtra("route");
        web.loadUrl(Policy.trustedPage(route) ? route : Policy.HOME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Update စစ်မယ်");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        AppUpdate.check(this, true);
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The unknown-sources settings screen gives no useful result code, so install asks again.
        if (request == 401) AppUpdate.install(this);
    }

    public void msg(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
}
