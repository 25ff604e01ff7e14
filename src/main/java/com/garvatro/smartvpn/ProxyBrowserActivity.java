package com.garvatro.smartvpn;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatro.android.pdfreader.R;
import com.garvatro.smartvpn.model.Server;

/**
 * A small browser for the "server_selection" server: the title names the server, and the address
 * typed in is loaded in the page view.
 */
public class ProxyBrowserActivity extends AppCompatActivity {

    private EditText address;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Server server = (Server) getIntent().getSerializableExtra("server_selection");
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
                webView.loadUrl(url);
            }
        });
    }
}
