/*
 * Shows the Google Play services open source license text in a small-font, scrolling text view
 * that fills the width of the activity.
 */
package controllers;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

// shows open source license info used in app
public class OQAboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Legal Notices");
        String ln = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);

        TextView tv = new TextView(this);
        // Without a movement method the TextView would not scroll, and the long license text would
        // be cut off.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setTextSize(10);
        tv.setText(ln);

        setContentView(tv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
