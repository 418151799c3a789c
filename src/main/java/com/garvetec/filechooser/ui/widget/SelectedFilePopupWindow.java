/*
 * Shows the files chosen in the shared FileManager as a full-width pop-up list, with a close
 * action, a clear-all action and a title summing their size and count. The constructor inflates
 * the layout and wires the buttons and touch handling. It then builds a SelectedFileAdapter over
 * the chosen list, giving it this window, a SyncImageLoader and a listener that puts each loaded
 * icon into the list child whose id equals the reported Integer. Image loading follows scrolling:
 * the loader is locked while the list moves, and loadImage unlocks it for the visible image rows.
 * The static isChanged flag records whether the selection was altered since the window was built.
 */
package com.garvetec.filechooser.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.controller.SyncImageLoader;
import com.garvetec.filechooser.model.SelectedFileAdapter;
import com.garvetec.filechooser.model.TFile;
import com.garvetec.filechooser.util.FileManager;
import com.garvetec.filechooser.util.FileUtils;
import com.garvetec.filechooser.util.LocalImageHelper;

/**
 * 底部弹出文件菜单对话框
 */
public class SelectedFilePopupWindow extends PopupWindow {

    private View mMenuView;
    private FileManager bfm;
    private TextView closeTextView;
    private TextView deleteAllTextView;
    private TextView selectedTextView;
    private ListView listView;
    private SyncImageLoader syncImageLoader;
    private SyncImageLoader.OnImageLoadListener imageLoadListener;
    private AbsListView.OnScrollListener onScrollListener;
    private SelectedFileAdapter adapter;
    //加载完毕已选文件列表后，是否有修改（包括新增、删除等变动）标志
    public static boolean isChanged = false;

    /**
     * Stays -1 when no chosen file is an image.
     */
    private int firstImageFileIndex; //第一个图片类型文件的索引值，用于图片加载处理


    @SuppressLint("ClickableViewAccessibility")
    public SelectedFilePopupWindow(final Activity context) {
        super(context);
        isChanged = false; // 复位
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.selected_file_list, null);
        //关闭
        closeTextView = mMenuView.findViewById(R.id.tv_close);
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //删除所有
        deleteAllTextView = mMenuView.findViewById(R.id.tv_delete_all);
        deleteAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties both the chosen list and the LocalImageHelper store so they stay in
                // step, then refreshes the rows and the title and marks the selection as changed.
                bfm.getChoosedFiles().clear();
                LocalImageHelper.getInstance().clear();
                adapter.notifyDataSetChanged();
                setTitle();
                isChanged = true;
            }
        });
        //已选
        selectedTextView = mMenuView.findViewById(R.id.tv_selected);
        // This runs before the bfm field is assigned; setTitle fetches FileManager on its own, so
        // it does not depend on that field.
        setTitle();

        //设置SelectedFilePopupWindow的View
        this.setContentView(mMenuView);
        //设置SelectedFilePopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置SelectedFilePopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置SelectedFilePopupWindow弹出窗体可点击
        this.setFocusable(true);
        //设置SelectedFilePopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.popwin_anim_style);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        //设置SelectedFilePopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches above the top bar fall on the dimmed area outside the panel, and only a
                // finger release there dismisses. For example, with the bar's top at 600 px, a
                // release at y 200 dismisses and one at y 700 does not. Returning true consumes
                // every touch on the root view.
                int height = mMenuView.findViewById(R.id.rl_top_bar).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        SelectedFilePopupWindow.this.dismiss();
                    }
                }
                return true;
            }
        });

        // Assigned after the clear-all listener is created; that listener reads bfm only when
        // clicked, by which time the field is set.
        bfm = FileManager.getInstance();
        listView = mMenuView.findViewById(R.id.lv_selected);
        syncImageLoader = new SyncImageLoader();
        imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

            @Override
            public void onImageLoad(Integer t, Drawable drawable) {
                // If no child of the list has the reported id, the loaded drawable is dropped.
                View view = listView.findViewById(t);
                if (view != null) {
                    ImageView fileTypeImageView = view.findViewById(R.id.fileType);
                    fileTypeImageView.setImageDrawable(drawable);
                }
            }

            @Override
            public void onError(Integer t) {
                View view = listView.findViewById(t);
                if (view != null) {
                    ImageView fileTypeImageView = view.findViewById(R.id.fileType);
                    // A failed load shows the generic unknown-file icon.
                    fileTypeImageView.setImageResource(R.drawable.bxfile_file_unknow);
                }
            }
        };

        onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Both fling and finger scrolling lock the loader, so no images load while the
                // list moves; only IDLE calls loadImage, which sets the range and unlocks.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 滑动的时候
                        syncImageLoader.lock();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 不滑动的时候
                        loadImage();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 用户在用手指滚动：(拖着列表-慢慢滚)
                        // 在Touch状况下启用锁定模式
                        syncImageLoader.lock();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        // Runs before the adapter is built, so loadImage has the first image index ready.
        initFirstFileIndex();
        adapter = new SelectedFileAdapter(bfm.getChoosedFiles(), context, SelectedFilePopupWindow.this, syncImageLoader, imageLoadListener);
        listView.setAdapter(adapter);
    }

    /**
     * Narrows the visible range to rows that can hold images. Rows before the first image index
     * are skipped, and the end is capped at the last chosen file. For example, with rows 0–9
     * visible, the first image at 4 and six files, start becomes 4 and end becomes 5, and the
     * loader is limited to 4–5 and unlocked.
     */
    public void loadImage() {
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        // For example, with the first image at 4 and only rows 0–3 visible, the method returns
        // without unlocking.
        if (end < firstImageFileIndex) {// 可见范围内没有图片文件
            return;
        }
        if (start < firstImageFileIndex) {
            start = firstImageFileIndex;
        }
        if (end >= bfm.getChoosedFiles().size()) {
            end = bfm.getChoosedFiles().size() - 1;
        }
        syncImageLoader.setLoadLimit(start, end);
        syncImageLoader.unlock();
    }

    private void initFirstFileIndex() {
        firstImageFileIndex = -1;
        for (int i = 0; i < bfm.getChoosedFiles().size(); i++) {
            TFile tf = bfm.getChoosedFiles().get(i);
            // Directories are skipped before the MIME check.
            if (tf.isDir()) {
                continue;
            }
            // The loop stops at the first image, so later images do not move the index.
            if (tf.getMimeType().equals(TFile.MimeType.IMAGE)) {
                firstImageFileIndex = i;
                break;
            }
        }
    }

    /**
     * 设置标题
     */
    public void setTitle() {
        // This local variable shadows the field, so the title works even before bfm is assigned.
        FileManager bfm = FileManager.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("已选择");
        sb.append("(");
        // A limit of zero or less means no limit, so only the current total is shown. The count
        // works the same way: with a limit of 10 and 3 files it reads 3/10, and without a limit it
        // reads 3个.
        if (bfm.getMaxFileSizeSum() > 0) {
            sb.append(bfm.getFilesSizes()).append("/").append(FileUtils.getFileSizeStr(bfm.getMaxFileSizeSum()));
        } else {
            sb.append(bfm.getFilesSizes());
        }
        sb.append("，");
        if (bfm.getMaxFileCnt() > 0) {
            sb.append(bfm.getFilesCnt()).append("/").append(bfm.getMaxFileCnt());
        } else {
            sb.append(bfm.getFilesCnt()).append("个");
        }
        sb.append(")");
        selectedTextView.setText(sb.toString());
    }
}
