/*
 * Smoke test: with storage granted, a launch opens MainActivity titled with the default folder,
 * shows the note list and the add button, and the drawer's folder list has two groups.
 */
package com.quadavex.notebook.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchShowsDefaultFolderListAndDrawerGroups() throws Exception {
        AppDriver.grantStorage();
        Activity activity = AppDriver.launch();

        assertTrue(activity instanceof MainActivity);
        assertEquals(activity.getString(R.string.default_dir), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.note_items).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        AppDriver.settle();
        ExpandableListView dirs = (ExpandableListView) activity.findViewById(R.id.notesDir);
        assertTrue(dirs.isShown());
        // Two groups, as MainScreenJobsTest reads them: the fixed folders in group 0 and the
        // mailbox folders in group 1.
        assertEquals(2, dirs.getExpandableListAdapter().getGroupCount());
    }
}
