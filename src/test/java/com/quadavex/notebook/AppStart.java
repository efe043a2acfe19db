package com.quadavex.notebook;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.quadavex.noqrqebook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here (see the README): launches the launcher activity,
 * grants storage as a user's "allow" would, writes screenshots of the main screen and of the open
 * drawer to target/screenshots/, and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Granted before launch so the app starts with the permission already held.
        AppDriver.grantStorage();
        Activity activity = AppDriver.launch();
        View root = activity.getWindow().getDecorView();
        show(root, "main");
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Lets the drawer slide finish before the second screenshot.
        AppDriver.settle();
        show(root, "drawer");
    }

    private static void show(View root, String name) throws Exception {
        // Relative to the working directory the tests run in.
        File file = new File("target/screenshots/" + name + ".png");
        AppDriver.screenshot(root, file);
        System.out.println("[" + name + "] screenshot: " + file.getAbsolutePath());
        System.out.println("[" + name + "] texts on screen: " + AppDriver.texts(root));
    }
}
