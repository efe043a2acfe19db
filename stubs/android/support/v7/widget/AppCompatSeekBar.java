// Stand-in for the support library's AppCompatSeekBar: the framework SeekBar.
package android.support.v7.widget;

import android.content.Context;
import android.widget.SeekBar;

public class AppCompatSeekBar extends SeekBar {
    public AppCompatSeekBar(Context context) {
        super(context);
    }
}
