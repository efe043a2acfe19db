// Stand-in for the Xiaomi ad SDK's news feed activity opened by AboutDialog's ad button: there is no
// ad service here, so it only says so.
package com.quadavex.notebook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class StandardNewsFeedListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("The news feed is not available here.");
        setContentView(text);
    }
}
