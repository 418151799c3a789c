/*
 * Builds a screen of folder rows from a JSON array in the FolderJson extra, where each element is
 * a FolderModel JSON string. DIVIDER entries become title rows with a path. FOLDER entries become
 * one clickable row, with the directory created first if it is missing. CHILDFOLDER entries expand
 * into one row per entry in that directory, or into a notice row when it is empty. Clicking a row
 * opens LocaleFileActivity with title, startPath and scanFile. Backgrounds are set one step late:
 * each new row decides the look of the row before it through setBackgroud, and a final call styles
 * the last row.
 */
package com.garvetec.filechooser.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.model.FolderModel;
import com.garvetec.filechooser.model.FolderModel.FolderType;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class FileScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_select_activity);
        initView();
        initData();
    }

    private void initView() {
        // The shared header's finish button is hidden here; onClick handles only back.
        findViewById(R.id.finish_header).setVisibility(View.GONE);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.folder_layout);

        final String folderJson = this.getIntent().getStringExtra("FolderJson");
        // Without the extra nothing is listed. A JSONException stops the loop but keeps the rows
        // already added.
        if (folderJson != null) {
            try {
                // A sliding window over row types: cur is the type of the row held in
                // lastItemView, previous is the type of the row before it, and next is the type of
                // the row about to be added. All three start as DIVIDER, so the first row is
                // treated as if it followed a divider.
                int previousFolderType = FolderType.DIVIDER;
                int curFolderType = FolderType.DIVIDER;
                int nextFolderType = FolderType.DIVIDER;

                JSONArray folderJsonArray = new JSONArray(folderJson);
                View lastItemView = null;

                // 每添加一个条目时，根据前后条目的类型设置上一个条目的背景
                for (int i = 0; i < folderJsonArray.length(); i++) {
                    String arrayJson = folderJsonArray.getString(i);
                    // An element that fails to parse keeps type 0 and null texts, so it is drawn
                    // as an empty divider row.
                    final FolderModel folderModel = new FolderModel(arrayJson);
                    nextFolderType = folderModel.type;

                    //分隔符：只显示标题和路径
                    if (folderModel.type == FolderType.DIVIDER) {
                        View dividerView = LayoutInflater.from(this).inflate(R.layout.folder_select_item_divider, null);
                        ((TextView) dividerView.findViewById(R.id.title)).setText(folderModel.showName);
                        ((TextView) dividerView.findViewById(R.id.location)).setText(folderModel.truePath);
                        linearLayout.addView(dividerView);
                        // The row added before this divider is styled now that its follower is
                        // known, then the window shifts so the divider becomes cur.
                        setBackgroud(previousFolderType, curFolderType, nextFolderType, lastItemView);
                        lastItemView = dividerView;
                        previousFolderType = curFolderType;
                        curFolderType = FolderType.DIVIDER;
                        continue; //分隔符的目录自动跳过不往下进行。
                    }

                    //需要自动检测目录的存在与不存在，不存在的要自动创建出来
                    if (folderModel.type == FolderType.FOLDER) {
                        // The directory and any missing parents are created before the row is
                        // shown.
                        File file = new File(folderModel.truePath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        View itemView = LayoutInflater.from(this).inflate(R.layout.folder_select_item_folder, null);
                        ((TextView) itemView.findViewById(R.id.title)).setText(folderModel.showName);
                        linearLayout.addView(itemView);
                        // The listener captures this entry's folderModel, so each row opens its
                        // own path.
                        itemView.setOnClickListener(new OnClickListener() {
                            public void onClick(View arg0) {
                                Intent intent = new Intent(FileScanActivity.this, LocaleFileActivity.class);
                                intent.putExtra("title", folderModel.showName);
                                intent.putExtra("startPath", folderModel.truePath);
                                intent.putExtra("scanFile", true);
                                startActivity(intent);
                            }
                        });

                        setBackgroud(previousFolderType, curFolderType, nextFolderType, lastItemView);
                        lastItemView = itemView;
                        previousFolderType = curFolderType;
                        curFolderType = FolderType.FOLDER;
                        continue; //有图片的目录，这下面就不要判断是否有子目录。
                    }

                    //把目录下的条目逐个列出来，没有条目时显示提示。
                    if (folderModel.type == FolderType.CHILDFOLDER) {
                        File file = new File(folderModel.truePath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        // listFiles returns null when the path is not a readable directory, and
                        // that case is treated like an empty one.
                        File[] files = file.listFiles();
                        if (files == null || files.length == 0) {
                            // The notice row is a divider row, so next becomes DIVIDER before the
                            // previous row is styled.
                            nextFolderType = FolderType.DIVIDER;
                            View itemView = LayoutInflater.from(this).inflate(R.layout.folder_select_item_divider, null);
                            ((TextView) itemView.findViewById(R.id.title)).setText("暂无文件。");
                            ((TextView) itemView.findViewById(R.id.title)).setTextColor(Color.BLUE);
                            itemView.findViewById(R.id.location).setVisibility(View.GONE);
                            linearLayout.addView(itemView);
                            setBackgroud(previousFolderType, curFolderType, nextFolderType, lastItemView);
                            lastItemView = itemView;
                            previousFolderType = curFolderType;
                            curFolderType = FolderType.DIVIDER;
                        } else {
                            // Every entry is listed, files as well as subdirectories, in listFiles
                            // order, which is not guaranteed to be sorted. The first child styles
                            // the row before the expansion, and each later child styles the child
                            // before it.
                            nextFolderType = FolderType.FOLDER;
                            for (final File cfile : files) {
                                View itemView = LayoutInflater.from(this).inflate(R.layout.folder_select_item_folder, null);
                                ((TextView) itemView.findViewById(R.id.title)).setText(cfile.getName());
                                linearLayout.addView(itemView);
                                itemView.setOnClickListener(new OnClickListener() {
                                    public void onClick(View arg0) {
                                        Intent intent = new Intent(FileScanActivity.this, LocaleFileActivity.class);
                                        intent.putExtra("title", cfile.getName());
                                        intent.putExtra("startPath", cfile.getAbsolutePath());
                                        intent.putExtra("scanFile", true);
                                        startActivity(intent);
                                    }
                                });

                                setBackgroud(previousFolderType, curFolderType, nextFolderType, lastItemView);
                                lastItemView = itemView;
                                previousFolderType = curFolderType;
                                curFolderType = FolderType.FOLDER;
                            }
                        }
                    }
                }

                // The last row has nothing after it, so it is styled as if a divider followed; for
                // example a lone FOLDER after a divider gets selector_tab_all and the bottom
                // margin.
                setBackgroud(previousFolderType, curFolderType, FolderType.DIVIDER, lastItemView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only FOLDER rows get a background; divider rows and a null view (no row added yet) are left
     * as they are. previous and next pick the drawable: divider–divider gives tab_all,
     * divider–folder tab_up, folder–divider tab_down and folder–folder tab_middle. A following
     * divider also adds a 30 pixel bottom margin that closes the group.
     */
    private void setBackgroud(int previous, int cur, int next, View view) {
        if (cur != FolderType.FOLDER || view == null) {
            return;
        }

        if (previous == FolderType.DIVIDER) {
            if (next == FolderType.DIVIDER) {
                view.setBackgroundResource(R.drawable.selector_tab_all);
                // The cast works because the row was inflated without a parent and then added to
                // the LinearLayout, which gave it LinearLayout params; before addView the params
                // would be null.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 30);
                view.setLayoutParams(layoutParams);
            } else if (next == FolderType.FOLDER) {
                view.setBackgroundResource(R.drawable.selector_tab_up);
            }
        } else if (previous == FolderType.FOLDER) {
            if (next == FolderType.DIVIDER) {
                view.setBackgroundResource(R.drawable.selector_tab_down);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 30);
                view.setLayoutParams(layoutParams);
            } else if (next == FolderType.FOLDER) {
                view.setBackgroundResource(R.drawable.selector_tab_middle);
            }
        }
    }

    private void initData() {
    }

    /**
     * Only the back header is handled, and it just closes this screen.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.back_header) {
            finish();
        }
    }
}
