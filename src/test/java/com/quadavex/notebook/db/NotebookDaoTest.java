/*
 * Checks the label and note-mapper operations of NotebookDao against a database that is wiped both
 * before and after every test. One test saves five candidate labels and confirms that only those
 * with a name and a valid colour are stored; the other sets a note's label and then its folder,
 * and checks that the joined details row shows both. labels turns the stored labels into sorted
 * "id name colour" strings for comparison.
 */
package com.quadavex.notebook.db;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;

import com.quadavex.notebook.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotebookDaoTest {

    @Before
    @After
    public void freshStorage() throws Exception {
        AppDriver.freshStorage();
    }

    @Test
    public void aLabelNeedsANameAndAColourOfHashAnd6Or8Digits() {
        ArrayMap<String, Pair<String, String>> labels = new ArrayMap<>();
        labels.put("1", Pair.create("Six", "#ff8800"));
        labels.put("2", Pair.create("Eight", "#80ff8800"));
        labels.put("3", Pair.create("", "#ff8800"));
        labels.put("4", Pair.create("NoHash", "80ff88000"));
        labels.put("5", Pair.create("Short", "#ff88"));
        assertTrue(NotebookDao.saveLabels(labels));
        assertEquals(Arrays.asList("1 Six #ff8800", "2 Eight #80ff8800"), labels());
    }

    @Test
    public void aNoteKeepsOneMapperRowWhoseColumnsAreSetInPlace() {
        // Depends on the fresh database already holding at least two labels and three folders.
        String labelId = NotebookDao.loadLabels().keyAt(1);
        Pair<String, String> label = NotebookDao.loadLabels().valueAt(1);
        Map<String, String> folder = NotebookDao.loadFolders().get(2);
        // Two updates on the same note: if the second replaced the row, the label columns read
        // back below would be lost.
        assertTrue(NotebookDao.updateFileMapper("n.bin", "label_id", labelId));
        assertTrue(NotebookDao.updateFileMapper("n.bin", "folder_id", folder.get("_id")));
        Map<String, String> row = NotebookDao.loadFileDetails().get("n.bin");
        // The row joins the label's name and colour and the folder's name onto the stored ids.
        assertEquals(Arrays.asList(labelId, label.first, label.second, folder.get("_id"), folder.get("cKey")), Arrays.asList(
                row.get("label_id"), row.get("label_name"), row.get("label_color"), row.get("folder_id"), row.get("folder_name")));
    }

    /** The labels as "id name colour", in id order. */
    static List<String> labels() {
        List<String> shown = new ArrayList<>();
        for (Map.Entry<String, Pair<String, String>> label : NotebookDao.loadLabels().entrySet()) {
            shown.add(label.getKey() + " " + label.getValue().first + " " + label.getValue().second);
        }
        // The order is string order, not numeric, so an id "10" would sort before "2".
        Collections.sort(shown);
        return shown;
    }
}
