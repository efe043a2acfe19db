package com.quadavex.notebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.browser.BrowserFragment;
import com.quadavex.notebook.browser.EditorFragment;

/**
 * Shows one note in the container: editor_type 7 browses it in a BrowserFragment, 6 (new note) and
 * 5 (edit from the browser) open an EditorFragment. The fragment is tagged with its class name, and
 * the intent's sf_load_file, file_dir_id and use_words_cache become its arguments.
 */
public class BrowseOrEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fragment is added into R.id.container by id, so the bare FrameLayout needs that id
        // before the transaction runs.
        container.setId(R.id.container);
        setContentView(container);

        Intent intent = getIntent();
        // A missing editor_type counts as 6, so only an explicit 7 browses; 5 and any other value
        // open the editor.
        boolean browse = intent.getIntExtra("editor_type", 6) == 7;
        String tag = browse ? BrowserFragment.class.getName() : EditorFragment.class.getName();
        // After a configuration change the fragment manager restores the tagged fragment itself,
        // and adding it again would stack a second one.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            Bundle args = new Bundle();
            args.putSerializable("sf_load_file", intent.getSerializableExtra("sf_load_file"));
            args.putString("file_dir_id", intent.getStringExtra("file_dir_id"));
            args.putBoolean("use_words_cache", intent.getBooleanExtra("use_words_cache", false));
            Fragment fragment = browse ? BrowserFragment.newInstance() : EditorFragment.newInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).commit();
        }
    }
}
