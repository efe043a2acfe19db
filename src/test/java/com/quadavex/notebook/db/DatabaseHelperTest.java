/*
 * Checks the one-time seeding of the database from the label files of an older install: the label
 * files are written to the app directory on fresh storage, and the first DAO reads must return
 * their labels and note-to-label mapping along with the three folders present without any file.
 * Storage is wiped again after the test so the seeded database cannot leak into other tests.
 */
package com.quadavex.notebook.db;

import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @After
    public void freshStorage() throws Exception {
        AppDriver.freshStorage();
    }

    /** An older install's label.txt ("id, name, colour") and label_mapper.txt ("note, label id") seed the new database. */
    @Test
    public void anOlderInstallsLabelFilesSeedTheLabelsAndTheNotesLabels() throws Exception {
        // Wiped again before the files are written, so the first DAO call below finds them already
        // in place.
        AppDriver.freshStorage();
        File app = StorageDirs.getAppDir();
        // For a repeated id the first line wins; lines with too few parts are skipped.
        FileUtils.write(new File(app, "label.txt"), "id1, Old, #111111\nid2,It's,#222222\njunk\nid1,New,#333333\n",
                StandardCharsets.UTF_8);
        FileUtils.write(new File(app, "label_mapper.txt"), "a.bin, id2\nno comma\n", StandardCharsets.UTF_8);
        // Whitespace around the commas is trimmed, the apostrophe is kept, "junk" is dropped and
        // id1 keeps Old rather than New.
        assertEquals(Arrays.asList("id1 Old #111111", "id2 It's #222222"), NotebookDaoTest.labels());
        // "no comma" has too few parts and is skipped; the surviving line maps a.bin to id2.
        assertEquals(Collections.singletonMap("a.bin", "id2"), NotebookDao.loadFileLabels());
        List<String> folders = new ArrayList<>();
        for (Map<String, String> folder : NotebookDao.loadFolders()) {
            folders.add(folder.get("cKey"));
        }
        // The three folders, in this order, come without any file asking for them.
        assertEquals(Arrays.asList("Diary", "Study", "Work"), folders);
    }
}
