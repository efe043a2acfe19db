package com.quadavex.notebook.db;

import android.support.v4.f.a_2;
import android.support.v4.f.h;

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
        a_2<String, h<String, String>> labels = new a_2<>();
        labels.put("1", h.a("Six", "#ff8800"));
        labels.put("2", h.a("Eight", "#80ff8800"));
        labels.put("3", h.a("", "#ff8800"));
        labels.put("4", h.a("NoHash", "80ff88000"));
        labels.put("5", h.a("Short", "#ff88"));
        assertTrue(NotebookDao.saveLabels(labels));
        assertEquals(Arrays.asList("1 Six #ff8800", "2 Eight #80ff8800"), labels());
    }

    @Test
    public void aNoteKeepsOneMapperRowWhoseColumnsAreSetInPlace() {
        String labelId = NotebookDao.loadLabels().b(1);
        h<String, String> label = NotebookDao.loadLabels().c(1);
        Map<String, String> folder = NotebookDao.loadFolders().get(2);
        assertTrue(NotebookDao.updateFileMapper("n.bin", "label_id", labelId));
        assertTrue(NotebookDao.updateFileMapper("n.bin", "folder_id", folder.get("_id")));
        Map<String, String> row = NotebookDao.loadFileDetails().get("n.bin");
        assertEquals(Arrays.asList(labelId, label.a, label.b, folder.get("_id"), folder.get("cKey")), Arrays.asList(
                row.get("label_id"), row.get("label_name"), row.get("label_color"), row.get("folder_id"), row.get("folder_name")));
    }

    /** The labels as "id name colour", in id order. */
    static List<String> labels() {
        List<String> shown = new ArrayList<>();
        for (Map.Entry<String, h<String, String>> label : NotebookDao.loadLabels().entrySet()) {
            shown.add(label.getKey() + " " + label.getValue().a + " " + label.getValue().b);
        }
        Collections.sort(shown);
        return shown;
    }
}
