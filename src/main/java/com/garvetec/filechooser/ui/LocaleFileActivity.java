/*
 * Drives one list screen of the chooser: refresh rebuilds the shared files list from loadFiles and
 * notifies the adapter, and everything that changes what is shown (entering a folder, going back,
 * editing the search box) goes through refresh. Subclasses replace loadFiles to list other sources
 * while keeping the same row layout and checking logic. Checked state is read from bfm each time a
 * row is drawn, never stored in the rows. Folder navigation is bounded below by startDir, so back
 * climbs only until it reaches it.
 */
package com.garvetec.filechooser.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.model.TFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Browses a folder from "startPath": a folder opens in place (back goes up again), a file of the
 * caller's types is checked or unchecked. "searchFile" shows a box that lists the files under
 * startPath whose names hold its text; "scanFile" only browses, choosing nothing.
 */
public class LocaleFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Rows in display order; adapter positions index straight into this list.
     */
    protected final List<TFile> files = new ArrayList<TFile>();
    private BaseAdapter adapter;
    private File startDir, currentDir;
    private boolean scanFile;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locale_file_activity);
        init(getIntent().getStringExtra("title"));
        scanFile = getIntent().getBooleanExtra("scanFile", false);
        if (scanFile) {
            findViewById(R.id.finish_header).setVisibility(View.GONE);
            selectedBottomButton.setVisibility(View.GONE);
        }
        String startPath = getIntent().getStringExtra("startPath");
        // Without startPath both stay null; subclasses that override loadFiles do not read them.
        startDir = currentDir = startPath == null ? null : new File(startPath);

        ListView listView = (ListView) findViewById(R.id.file_list);
        listView.setEmptyView(findViewById(R.id.file_empty));
        // The adapter and searchText are both set before the final refresh, which needs each of
        // them.
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        searchText = (EditText) findViewById(R.id.search_text);
        if (getIntent().getBooleanExtra("searchFile", false)) {
            searchText.setVisibility(View.VISIBLE);
            searchText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Each keystroke re-runs the listing, including a full recursive search for a
                    // non-empty key.
                    refresh();
                }
            });
        }
        refresh();
    }

    /**
     * The rows to show: here the current folder's sub-folders and files of the caller's types, or
     * the search hits.
     */
    protected List<TFile> loadFiles() {
        List<TFile> list = new ArrayList<TFile>();
        // The key is trimmed and lower-cased and compared with lower-cased names, so "Report "
        // finds "annual_report.pdf".
        String key = searchText.getText().toString().trim().toLowerCase(Locale.getDefault());
        if (key.length() > 0) {
            // Search starts at startDir, not the open folder, so hits come from the whole tree
            // under it.
            search(startDir, key, list);
            return list;
        }
        File[] children = currentDir.listFiles();
        if (children != null) {
            // File ordering compares path names, so folders and files are interleaved
            // alphabetically rather than grouped.
            Arrays.sort(children);
            for (File f : children) {
                // Folders are always listed, even when nothing inside would pass the type filter;
                // hidden entries are skipped.
                if (!f.isHidden() && (f.isDirectory() || bfm.accept(f.getName()))) {
                    list.add(new TFile(f));
                }
            }
        }
        return list;
    }

    private void search(File dir, String key, List<TFile> hits) {
        File[] children = dir.listFiles();
        // listFiles gives null for a folder that cannot be read, which then contributes no hits.
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                // Depth-first, so a folder's hits come before those of later siblings, in
                // listFiles order and unsorted.
                search(f, key, hits);
            } else if (f.getName().toLowerCase(Locale.getDefault()).contains(key) && bfm.accept(f.getName())) {
                hits.add(new TFile(f));
            }
        }
    }

    protected void refresh() {
        files.clear();
        files.addAll(loadFiles());
        adapter.notifyDataSetChanged();
    }

    /**
     * Called after a file was checked or unchecked.
     */
    protected void onChoose(TFile file) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TFile file = files.get(position);
        if (file.isDir()) {
            currentDir = new File(file.getFilePath());
            refresh();
        } else if (!scanFile) {
            // toggle returns false only when adding would pass the count limit; the row is still
            // redrawn and onChoose still called.
            if (!bfm.toggle(file)) {
                showToast(R.string.bxfile_overMaxCnt);
            }
            onChoose(file);
            adapter.notifyDataSetChanged();
            onFileClick();
        }
    }

    @Override
    public void onBackPressed() {
        // Climbs one level per press, stopping at startDir or the filesystem root; otherwise the
        // activity closes as usual.
        if (currentDir != null && !currentDir.equals(startDir) && currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            refresh();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Also runs when the selection popup closes, which may have removed files.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    private class FileListAdapter extends BaseAdapter {
        public int getCount() {
            return files.size();
        }

        public Object getItem(int position) {
            return files.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                // Rows are recycled, so every field is set on each call and a reused view shows no
                // stale data.
                v = LayoutInflater.from(LocaleFileActivity.this).inflate(R.layout.locale_file_item, parent, false);
            }
            TFile file = files.get(position);
            ((ImageView) v.findViewById(R.id.fileType)).setImageResource(file.isDir()
                    ? R.drawable.bxfile_file_dir : bfm.getMimeDrawable(file.getMimeType()));
            ((TextView) v.findViewById(R.id.fileName)).setText(file.getFileName());
            ((TextView) v.findViewById(R.id.fileSize)).setText(file.isDir() ? "" : file.getFileSizeStr());
            ((TextView) v.findViewById(R.id.fileModifyDate)).setText(file.getLastModifyTimeStr());
            CheckBox check = (CheckBox) v.findViewById(R.id.fileCheck);
            // Folders and browse-only mode hide the box; its state is re-read from the selection
            // on every draw.
            check.setVisibility(file.isDir() || scanFile ? View.GONE : View.VISIBLE);
            check.setChecked(bfm.isChoosed(file));
            return v;
        }
    }
}
