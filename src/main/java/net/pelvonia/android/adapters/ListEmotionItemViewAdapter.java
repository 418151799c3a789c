/*
 * Shows emoticon images from the app's assets, one per row. Each EmotionItem gives an asset path.
 * getView opens that path, decodes it, and sizes the ImageView by passing the bitmap's pixel width
 * and height through ToolHelper.dp2px.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gov.melvono.dx.oa.demo.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.pelvonia.android.domain.EmotionItem;
import net.pelvonia.android.utilities.ToolHelper;

public class ListEmotionItemViewAdapter extends BaseAdapter {
	private static final String TAG = "ListEmotionItemViewAdapter";
	private LayoutInflater mInflater;
	private Context ctx;
	private List<EmotionItem> coll;
	
	public ListEmotionItemViewAdapter(Context c,List<EmotionItem> coll ) {
		super();
		this.ctx = c;	
    	this.coll = coll;	
    	mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return coll.size();
	}
	
	public EmotionItem getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

    /**
     * The asset is opened and decoded again on every bind, with no cache. Only IOException is
     * caught, and the stream is closed in finally whether decoding succeeded or not.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	ViewHolder holder = null;
    	final EmotionItem data = coll.get(position);
    	
    	if (convertView == null) {
    		holder = new ViewHolder();
        	view = mInflater.inflate(R.layout.chat_more_func_emotion_item, parent, false);

        	holder.pic = (ImageView)view.findViewById(R.id.iv_emotion);      	
            
            view.setTag(holder); 
        } else { 
            // A recycled view reuses the holder stored in its tag when it was inflated.
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
    	
    	//数据绑定
    	AssetManager am = null;
		InputStream in = null;
		try {
			am = ctx.getAssets();
			in = am.open(data.getRelativeFileName());
			Bitmap bp = BitmapFactory.decodeStream(in);
			// The bitmap's pixel size is treated as dp, so the image keeps the same physical size
			// across screen densities.
			int imgWidth = ToolHelper.dp2px(ctx, bp.getWidth());
			int imgHeight = ToolHelper.dp2px(ctx, bp.getHeight());
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( imgWidth, imgHeight);
			holder.pic.setLayoutParams(layoutParams);
			holder.pic.setImageBitmap(null);
			holder.pic.setImageBitmap(bp);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null)
				    in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}

    	return view;
	}
	
	/**
	 * Holds the only view the emotion row binds.
	 */
	static class ViewHolder {
		ImageView pic;
    }

}
