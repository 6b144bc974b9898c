package com.bellato.odesis;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The notifications hand their link on as "url"; without one the browser stays empty.
        String url = getIntent().getStringExtra("url");
        if (url != null) ((WebView) findViewById(R.id.odesis_browser)).loadUrl(url);
    }
}
