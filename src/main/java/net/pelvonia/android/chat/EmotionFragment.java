/*
 * Shows a grid of emotion images listed from the asset folder named by the "arg" argument, and
 * sends a tapped image into the chat through ChatMainActivity.instance. Listing runs on
 * MainActivity's shared thread pool, which fills mEmotionDataArrays and posts to
 * initialDataHandler: message 0 shows the progress bar, and message 1 builds the adapter over the
 * filled list and shows the grid. The adapter is created only after loading ends, so the grid
 * never reads the list while it is still growing.
 */
package net.pelvonia.android.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import gov.melvono.dx.oa.demo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.pelvonia.android.adapters.ListEmotionItemViewAdapter;
import net.pelvonia.android.domain.EmotionItem;
import net.pelvonia.android.main.MainActivity;

public class EmotionFragment extends Fragment {
    private ArrayList<EmotionItem> mEmotionDataArrays;

    private GridView lstEmotions;

    private ProgressBar iniEmotion;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_more_func_emotion_grid, container, false);
        mEmotionDataArrays = new ArrayList<EmotionItem>();
        lstEmotions = (GridView) view.findViewById(R.id.gridview);
        iniEmotion = (ProgressBar) view.findViewById(R.id.ini_progress);
        lstEmotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built over this same list, so the grid position indexes it
                // directly.
                EmotionItem entity = mEmotionDataArrays.get(position);
                // Each tap sends with a new random UUID and a fresh ChatMsgEntity;
                // ChatMainActivity.instance must be set by then.
                ChatMainActivity.instance.sendImg(entity.getRelativeFileName(), UUID.randomUUID().toString(), new ChatMsgEntity(),true);
            }
        });
        // The fragment must be created with arguments holding "arg"; with no arguments Bundle this
        // throws NullPointerException.
        final String path = getArguments().getString("arg");
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initEmotions(path);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there, not on the pool thread doing the listing.
     */
    private Handler initialDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 拒绝执行无用代码
            if (Thread.currentThread().isInterrupted()) {
                super.handleMessage(msg);
                return;
            }
            // 0 is posted before listing starts and 1 after it ends; other codes are ignored.
            switch (msg.what) {
                case 0:
                    iniEmotion.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    ListEmotionItemViewAdapter adapter = new ListEmotionItemViewAdapter(getActivity(), mEmotionDataArrays);
                    lstEmotions.setAdapter(adapter);
                    iniEmotion.setVisibility(View.GONE);
                    lstEmotions.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initEmotions(String relativePath) {
        initialDataHandler.sendEmptyMessage(0);
        String[] imagePaths = null;
        try {
            FragmentActivity activity = getActivity();
            // A detached fragment returns here before message 1 is sent, leaving the progress bar
            // showing and the grid hidden.
            if (activity == null) {
                return;
            }
            // AssetManager.list returns bare names inside the folder, so the next lines prefix the
            // folder path; an empty folder yields an empty grid.
            imagePaths = (activity.getApplication().getAssets()).list(relativePath);
            for (int i = 0; i < imagePaths.length; i++) {
                String imagePath = imagePaths[i];
                EmotionItem entity = new EmotionItem();
                entity.setRelativeFileName(relativePath + "/" + imagePath);
                mEmotionDataArrays.add(entity);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        initialDataHandler.sendEmptyMessage(1);
    }
}
