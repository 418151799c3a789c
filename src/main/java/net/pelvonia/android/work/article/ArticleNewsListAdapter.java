/*
 * Fills news list rows with an article's title, publisher, time, favorite marker and optional
 * picture. getView reuses row views through a ViewHolder. For an article with an image URL it
 * shows a placeholder and starts a NewsBackgroundDownloadTask. That task caches the image under
 * the app cache directory, downloading it only when no cached file exists, and decodes it
 * downsampled. It sets the bitmap only if the ImageView is still tagged with the same article.
 * ArticleMainSnotPager also reads the static marker size that the constructor computes.
 */
package net.pelvonia.android.work.article;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.article.tips_yjtc.CustomDrawable;

/**
 * define a class for list <br>
 */
public class ArticleNewsListAdapter extends ArticleListAdapter {
	/**
	 * Marker side length in density-independent pixels.
	 */
	private int textViewSize = 15;
	public ArticleNewsListAdapter(Context context, List<ArticleModel> articleList) {
		super(context, articleList);
		// Converted to pixels, so at density 2.0 the marker is 30 by 30. The fields are static, so
		// the last adapter constructed sets them for every reader.
		tv_width = (int) (textViewSize * context.getResources().getDisplayMetrics().density);
		tv_height = (int) (textViewSize * context.getResources().getDisplayMetrics().density);
	}

	public static int tv_width;
	public static int tv_height;
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ArticleModel articleModel = (ArticleModel) getItem(position);
		// create view
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.app_article_list_item_4hyxw, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.lastUser = (TextView) convertView.findViewById(R.id.tv_catName);
			holder.lastTime = (TextView) convertView.findViewById(R.id.tv_lastTime);
			holder.newsBackground = (ImageView) convertView.findViewById(R.id.iv_newsbackground);
			holder.favoriteTextView=(TextView) convertView.findViewById(R.id.tv_favorite);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set values
		holder.title.setText(articleModel.title);
		holder.lastUser.setText("发布人：" + articleModel.addUsername);
		holder.lastTime.setText(articleModel.showTime);

		if (articleModel.readState == 0)
			holder.title.setTextColor(Color.RED);
		else
			holder.title.setTextColor(Color.BLACK);
		
		if(articleModel.isAddToFavorites){
			holder.favoriteTextView.setVisibility(View.VISIBLE);
			// The position tag lets ArticleMainSnotPager find this marker with findViewWithTag.
			holder.favoriteTextView.setTag(position + "");
			holder.favoriteTextView.setWidth(tv_width);
			holder.favoriteTextView.setHeight(tv_height);
			holder.favoriteTextView.setBackgroundDrawable(new CustomDrawable(context, Color.RED,R.drawable.heart_red,new Rect(0, 0, tv_width,tv_height)));
		}else{
			holder.favoriteTextView.setVisibility(View.GONE);
		}
		
		if(articleModel.imgUrl==null||articleModel.imgUrl.isEmpty()){
			holder.newsBackground.setVisibility(View.GONE);
		}else{
			holder.newsBackground.setVisibility(View.VISIBLE);
			holder.newsBackground.setImageResource(R.drawable.news_icon);
			// Tagging the view with its article lets the download task detect that a recycled row
			// now shows another article.
			holder.newsBackground.setTag(articleModel);
			try {
				new NewsBackgroundDownloadTask(articleModel, holder).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}
	
	
	class NewsBackgroundDownloadTask extends AsyncTask<Void, Void, Bitmap> {

		ArticleModel articleModel;
		ViewHolder viewHolder;

		public NewsBackgroundDownloadTask(ArticleModel articleModel,
				ViewHolder viewHolder) {
			this.articleModel = articleModel;
			this.viewHolder = viewHolder;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bt=null;
			try {
				String dirPath = ToolHelper
						.getAppCacheDirectoryPath(ArticleNewsListAdapter.this.context)
						+ "/Article/";
				File imgFile = new File(dirPath);
				if (!imgFile.exists())
					imgFile.mkdir();

				// The cache name is the article ID plus the URL's last path segment; ID 42 with a
				// URL ending in /pic/a.jpg gives 42_a.jpg.
				String filePath = dirPath + articleModel.ID + "_"
						+ articleModel.imgUrl.substring(articleModel.imgUrl.lastIndexOf('/') + 1);
				imgFile = new File(filePath);
				// The cached image must stay inside the article cache directory
				if (!imgFile.getCanonicalPath().startsWith(
						new File(dirPath).getCanonicalPath() + File.separator))
					return null;
				// Download the image into the cache only when it isn't cached yet
				if (!imgFile.exists()) {
					String serverUrl = (articleModel.imgUrl.toLowerCase()
							.contains("http://") || articleModel.imgUrl.toLowerCase()
							.contains("https://")) ? articleModel.imgUrl
							: ConfigHelper
									.getServerWebRoot(ArticleNewsListAdapter.this.context)
									+ articleModel.imgUrl;
					InputStream input = null;
					OutputStream output = null;
					// done is set only after both streams close without error; otherwise the
					// finally block deletes the partial file, so it is not mistaken for a cached
					// image later.
					boolean done = false;
					try {
						input = new URL(serverUrl)
								.openStream();
						output = new FileOutputStream(imgFile);
						byte buffer[] = new byte[1024];
						int length = 0;
						while ((length = input.read(buffer)) != -1)
							output.write(buffer, 0, length);
						input.close();
						output.close();
						done = true;
					} finally {
						DownloadHelper.safeClose(input);
						DownloadHelper.safeClose(output);
						if (!done)
							imgFile.delete();
					}
				}
				if(imgFile.exists())
					bt=safeDecodeStream(ArticleNewsListAdapter.this.context,Uri.fromFile(imgFile), 70, 60);
				return bt;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bt) {
			try {
				// The identity check drops the bitmap when the row was recycled for another
				// article before the download finished.
				if(bt!=null && viewHolder.newsBackground.getTag() == articleModel)
					viewHolder.newsBackground.setImageBitmap(bt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Decodes an image from a URI in two passes: a bounds-only pass that chooses a power-of-two
	 * sample size, then a real decode at that size. A desired size of zero or less is not
	 * enforced, and when both are, the image decodes at full size. Returns null when either side
	 * is under 30 pixels.
	 */
	public static Bitmap safeDecodeStream(Context context, Uri uri, int desiredWidth, int desiredHeight) throws FileNotFoundException
	{
	  Bitmap bmt = null;
	  BitmapFactory.Options options = new BitmapFactory.Options();
	  ContentResolver resolver = context.getContentResolver(); 

	  int required = 1;
	  if (desiredWidth > 0 || desiredHeight > 0)
	  {
	    options.inJustDecodeBounds = true;
	    BufferedInputStream stream = new BufferedInputStream(resolver.openInputStream(uri), 16 * 1024);
	    try {
	      // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
	      // outHeight.
	      bmt = BitmapFactory.decodeStream(stream, null, options);
	    } finally {
	      DownloadHelper.safeClose(stream);
	    }

	    int actualWidth = options.outWidth;
	    int actualHeight = options.outHeight;

	    if(actualWidth < 30 || actualHeight < 30)
	    	return null;
	    
	    // Halve the sample size while both requested dimensions are still met
	    while ((desiredWidth <= 0 || (actualWidth / 2) >= desiredWidth) && (desiredHeight <= 0 || (actualHeight / 2) >= desiredHeight))
	    {
	      // Example with 70 by 60 requested and a 400 by 300 image: it halves to 200 by 150, then
	      // to 100 by 75, and stops because 50 is under 70, leaving required at 4.
	      actualWidth /= 2;
	      actualHeight /= 2;
	      required *= 2;
	    }
	  }

	  options.inJustDecodeBounds = false;
	  options.inSampleSize = required;
	  // A fresh stream is opened because the bounds pass consumed and closed the first one.
	  BufferedInputStream stream2 = new BufferedInputStream(resolver.openInputStream(uri), 16 * 1024);
	  try {
	    bmt = BitmapFactory.decodeStream(stream2, null, options);
	  } finally {
	    DownloadHelper.safeClose(stream2);
	  }
	  
	  return bmt;
	}
}
