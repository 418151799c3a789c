/*
 * Lets the user drag a list row's favorite marker onto a SnotView overlay and, when the overlay
 * reports a removal, creates a request to delete that favorite. dispatchTouchEvent checks each new
 * touch against the markers of the rows that onScroll last reported as visible. On a hit it hides
 * the marker, registers drag callbacks and sets isIn, and while isIn is set every event goes to
 * snotView instead of the normal dispatch. The callbacks clear isIn and either restore the marker
 * or create a NewsDownTask built from getParam. The scan, the callbacks and getParam share the
 * position and tipTextView fields, so these describe the last row the scan visited.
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

public class ArticleMainSnotPager extends ArticleMainPager implements
AbsListView.OnScrollListener
{
	/**
	 * Reused buffer that getLocationInWindow fills with the marker's left and top in window
	 * coordinates.
	 */
	private int[] location = new int[2];
	/**
	 * Hit tolerance in pixels, added on every side of a marker's bounds.
	 */
	private int range = 20;
	/**
	 * True while a drag owns the touch stream; the scan sets it and either drag callback clears
	 * it.
	 */
	private volatile boolean isIn;
	private TextView tipTextView;
	private SnotView snotView;
	private int exHeight;
	int position;
	private int visiableCout;
	private int firstVisiable;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	snotView = (SnotView) findViewById(R.id.snotView);
    	snotView.bringToFront();
    	// The bitmap bounds use the marker size that the news list adapter computes, so the
    	// dragged image matches the marker drawn in the row.
    	snotView.setBitmapObject(R.drawable.heart_red, Color.RED, new Rect(0, 0, ArticleNewsListAdapter.tv_width, ArticleNewsListAdapter.tv_height));
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	exHeight=ExtraHeightUtil.getExtraHeight(this);
    	float dx=ev.getX();
    	float dy=ev.getY();
    	if(ev.getAction()==MotionEvent.ACTION_DOWN)
    	{
    		if(!isIn)
    		{
				// Find the visible favorite marker under the touch point (with a tolerance of range pixels)
				for(int i=0;i<visiableCout;i++)
				{
					position=firstVisiable+i;
					// The news adapter tags each favorite marker with its row position as a
					// string, so this lookup finds the marker of a visible row.
					tipTextView = (TextView) adapter.fragments[selectedItem].mActualListView.findViewWithTag(position+"");
					if(tipTextView!=null)
					{
						tipTextView.getLocationInWindow(location);
						// Example: a marker at x 100 with width 40 accepts a dx strictly between
						// 80 and 160.
						if((dx>location[0]-range)&&dx<location[0]+tipTextView.getWidth()+range)
						{
							if((dy>location[1]-range)&&dy<location[1]+tipTextView.getHeight()+range)
							{
								isIn=true;
								tipTextView.setVisibility(View.GONE);
								snotView.setDragCallback(new SnotView.DragCallback()
								{
									@Override
									public void onRemoveSnot()
									{
										new NewsDownTask(ArticleMainSnotPager.this,
												"DeleteFromMyFavorite", getParam(),position,tipTextView);
										isIn = false;
									}
									@Override
									public void onFree()
									{
										isIn = false;
										tipTextView.setVisibility(View.VISIBLE);
									}
								});
								// Stopping here leaves position and tipTextView pointing at the
								// hit row, for the callbacks and getParam to use.
								break;
							}
						}
					}
				}
    		}
    	}
    	if(isIn)
    	{
    		snotView.handleTipTouchEvent(ev, tipTextView,exHeight);
    		
    		return true;
    	}
    	else
    	{
    		return super.dispatchTouchEvent(ev);
    	}
    }
    
    class NewsDownTask extends ArticleDownTask{
    	int mPosition;
    	TextView mTipTextView;

		public NewsDownTask(Context context, String action,String Param,int position,TextView tipTextView) {
			super(context, action, Param);
			mPosition = position;
			mTipTextView = tipTextView;
		}

		@Override
		protected void onPostExecute(ArticleResultSet result) {
			// -1 is the result set's default code; both it and 0 put the marker back.
			switch (result.resultCode) {
			case -1:
			case 0:
				mTipTextView.setVisibility(View.VISIBLE);
				break;

			default:
				switch (result.resultCode) {
				case 9:
					adapter.fragments[selectedItem].mListDate
							.get(mPosition).isAddToFavorites = false;
					break;
				}
				break;
			}
		}
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
    		int visibleItemCount, int totalItemCount) {
    	this.firstVisiable = firstVisibleItem;
    	this.visiableCout = visibleItemCount;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    /**
     * Builds the request body from the row at position in the selected fragment's list, holding
     * that article's ID and the fragment's kind.
     */
    public String getParam()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject
					.put("ArticleID",adapter.fragments[selectedItem].mListDate.get(position).ID);
			jsonObject.put("type",
					adapter.fragments[selectedItem].kind);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		return jsonObject.toString();
	}
}
