/*
 * Shows the about screen. Its privacy-policy text opens the policy page through a view intent, and
 * its OK button closes the screen.
 */
package viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dam.cctvguard.viewer.R;

import java.util.Locale;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        findViewById(R.id.text_privacy_policy).setOnClickListener(privacyPolicyListener);
        findViewById(R.id.btn_ok).setOnClickListener(okListener);
    }

    /**
     * The policy page is chosen by the device's default language: "ko" gets the Korean page, and
     * every other language gets the English one. The URI goes out as an ACTION_VIEW intent, so
     * whichever app handles web links opens it.
     */
    View.OnClickListener privacyPolicyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri;
            String lang = Locale.getDefault().getLanguage();
            if(lang.equals("ko"))
                uri = Uri.parse("https://docs.example/privacy-policy/ko");
            else
                uri = Uri.parse("https://docs.example/privacy-policy/en");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    /**
     * Finishing returns to the activity that started this one.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
