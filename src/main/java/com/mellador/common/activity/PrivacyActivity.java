/*
 * Shows a consent screen whose text embeds the privacy and terms URLs passed in the launching
 * intent, with the links made clickable. Agree calls the static CommonSdk.privacyListener and then
 * finishes; refuse only finishes.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;

/**
 * Shows the privacy policy and terms links. Agree stores the consent through
 * CommonSdk.privacyListener; refuse stores nothing, so the screen comes again at the next start.
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        // The two extras fill the href placeholders in order; a missing extra is formatted as the
        // text null.
        tvPrivacy.setText(Html.fromHtml(String.format("欢迎使用！请阅读并同意<a href=\"%s\">《隐私政策》</a>和<a href=\"%s\">《用户协议》</a>。",
                getIntent().getStringExtra("PRIVACY_LINK_KEY"), getIntent().getStringExtra("TERMS_LINK_KEY"))));
        // LinkMovementMethod makes the anchors respond to taps; without it the links render but do
        // nothing.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // privacyListener is a static field, so it must be set before agree is tapped.
                CommonSdk.privacyListener.onAccept();
                finish();
            }
        });
        findViewById(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
