/*
 * Runs a one-screen browser whose pages are fetched through a chosen server acting as an HTTP
 * proxy. onCreate reads the server from the intent and wires the Go button, which tidies the typed
 * address and calls load. load then calls fetch on a new thread and passes either the HTML or an
 * error toast back to the UI thread. The server set in onCreate is read by fetch on every request,
 * and webView is also used by onDestroy.
 */
package com.garvatro.smartvpn;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatro.android.pdfreader.AppConfig;
import com.garvatro.android.pdfreader.R;
import com.garvatro.smartvpn.model.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * A small browser through the "server_selection" server: the title names the server, and the
 * address typed in is fetched off the main thread through the server as an HTTP proxy (its ip and
 * port, with Basic proxy authorization when it has a user name), and the page that comes back is
 * shown. With "clear proxy cache" on, the page cache is cleared when the screen closes.
 */
public class ProxyBrowserActivity extends AppCompatActivity {

    private Server server;
    private EditText address;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = (Server) getIntent().getSerializableExtra("server_selection");
        // With no server the screen closes before any layout is set, so webView stays null;
        // onDestroy checks for that.
        if (server == null) {
            finish();
            return;
        }
        setContentView(R.layout.vpn_activity_proxy_browser);
        setTitle(getString(R.string.vpn_proxy_title, server.getCountryLong(), server.getIp()));
        address = findViewById(R.id.vpn_proxy_address);
        webView = findViewById(R.id.vpn_proxy_web_view);
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.vpn_proxy_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = address.getText().toString().trim();
                if (url.isEmpty()) {
                    return;
                }
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                load(url);
            }
        });
    }

    private void load(final String url) {
        // A new thread starts for each tap. With quick repeated taps, the page that finishes last
        // is the one shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String page = fetch(url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The requested address serves as the base URL, so relative links
                            // resolve against it. The body is always taken as UTF-8.
                            webView.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);
                        }
                    });
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ProxyBrowserActivity.this, R.string.vpn_proxy_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private String fetch(String url) throws IOException {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getIp(), server.getPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        // Proxy credentials are sent only when a user name is set, as Base64 of "user:password".
        // NO_WRAP keeps the header value on one line.
        if (server.getUserName() != null && !server.getUserName().isEmpty()) {
            String credentials = server.getUserName() + ":" + server.getPassword();
            connection.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole response is buffered in memory before it is shown.
            for (int read; (read = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, read);
            }
            in.close();
            return page.toString("UTF-8");
        } finally {
            // disconnect runs even when reading fails.
            connection.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // The preference defaults to true, so the cache is cleared unless the user turned the
        // setting off.
        if (webView != null && PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(AppConfig.CLEAR_PROXY_CACHE, true)) {
            webView.clearCache(true);
        }
        super.onDestroy();
    }
}
