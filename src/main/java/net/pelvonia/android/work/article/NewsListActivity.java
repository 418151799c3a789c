/*
 * Extends the article list with a drag-to-remove favorite badge that SnotView animates.
 * dispatchTouchEvent hit-tests each ACTION_DOWN against the badges of the visible rows, using the
 * range that onScroll records. Once a badge is grabbed, every event goes to SnotView until a
 * DragCallback clears isIn. A completed drag creates a NewsDownTask for DeleteFromMyFavorite with
 * getParam's JSON, whose result either restores the badge or clears the row's isAddToFavorites.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.work.article.tips_yjtc.ExtraHeightUtil;
import net.pelvonia.android.work.article.tips_yjtc.SnotView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends ArticleMainActivity implements AbsListView.OnScrollListener {
	private TextView tipTextView;
	private SnotView snotView;
	private int[] location = new int[2];
	/**
	 * Slop in pixels added on every side of a badge's bounds: a badge at x=100 that is 30 wide
	 * accepts x strictly between 80 and 150.
	 */
	private int range = 20;
	private int firstVisiable;
	private int visiableCout;
	/**
	 * True while a drag is in progress. It blocks new hit tests, so position and tipTextView,
	 * which the callbacks read when they fire, keep the grabbed row's values.
	 */
	private volatile boolean isIn;
	private int exHeight;
	int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {// 可以轻松的加上粘性控件。
		super.onCreate(savedInstanceState);
		snotView = (SnotView) this.findViewById(R.id.snotView);
		Rect r = new Rect(0, 0, ArticleNewsListAdapter.tv_width,
				ArticleNewsListAdapter.tv_height);//控件的宽高
		snotView.bringToFront();// 主要这里，注意设置layer-list的话，时间控件默认最后画的。
		snotView.setBitmapObject(R.drawable.heart_red, Color.RED, r);// 注意这个背景也是可以自己定义的
		// Needed so onScroll fills firstVisiable and visiableCout; until the first callback both
		// are 0 and no badge can be grabbed.
		mActualListView.setOnScrollListener(this);
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		exHeight = ExtraHeightUtil.getExtraHeight(this);// 获取额外的高度
		float x = event.getX();
		float y = event.getY();
		// 每次进来都首先判断ACTION_DOWN
		if(event.getAction() == MotionEvent.ACTION_DOWN && !isIn){
            for(int i=0;i<visiableCout;i++){
                position = firstVisiable + i;
                // Tags are absolute adapter positions as strings, so firstVisiable + i finds the
                // badge of the i-th visible row; rows without one return null and are skipped.
                tipTextView = (TextView) mActualListView
                        .findViewWithTag(position + "");
                if (tipTextView != null) {
                    tipTextView.getLocationInWindow(location);
                    if (x > location[0] - range && x < location[0] + tipTextView.getWidth() + range
                            && y > location[1] - range
                            && y < location[1] + tipTextView.getHeight() + range) {
                        isIn = true;
                        tipTextView.setVisibility(View.GONE);
                        snotView.setDragCallback(new SnotView.DragCallback() {
                            @Override
                            public void onRemoveSnot() {
                                // isAddToFavorites is updated once the request has finished
                               new NewsDownTask(NewsListActivity.this,"DeleteFromMyFavorite",getParam(),position,tipTextView);
                                isIn = false;
                            }

                            @Override
                            public void onFree() {
                                isIn = false;
                                tipTextView.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    }
                }
            }
        }
        // Once a badge is grabbed, events are consumed here and never reach the list, including
        // the ACTION_DOWN that started the drag.
        if (isIn) {
            snotView.handleTipTouchEvent(event, tipTextView, exHeight);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public String getParam(){
        JSONObject json = new JSONObject();
        try {
            // Reads the shared position field. If put throws, the stack trace is printed and
            // whatever was added so far is returned.
            json.put("ArticleID",this.mListDate.get(position).ID);
            json.put("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstVisiable = firstVisibleItem;
		visiableCout = visibleItemCount;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	class NewsDownTask extends ArticleDownTask{

	    int mPosition;
	    TextView mTipTextView;
        public NewsDownTask(Context context, String taskName, String paramString,int position,TextView textView) {
            super(context, taskName, paramString);
            this.mPosition = position;
            this.mTipTextView = textView;
        }
        
        protected void onPostExecute(ArticleResultSet result){
            int code = result.resultCode;
            // Codes -1 and 0 bring the badge back, and 9 marks the row as no longer a favorite;
            // any other code leaves the badge hidden and the flag unchanged.
            if(code == -1 || code == 0){
                mTipTextView.setVisibility(View.VISIBLE);
            }else if(code == 9){
                mListDate.get(mPosition).isAddToFavorites = false;
            }
	    }
	}
	
}
