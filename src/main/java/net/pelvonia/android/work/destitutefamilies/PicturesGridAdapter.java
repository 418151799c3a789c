/*
 * Shows the picture list as grid cells and reuses inflated views through a ViewHolder stored as
 * each view's tag. A cell shows a thumbnail decoded from the local file, or starts an
 * ImageDownloadTask when that file is missing or unreadable, or else shows a drawable resource.
 * The public isUploading flag swaps the delete button on pending pictures for a checkbox and
 * progress bar. Because getView is the only place that reads the flag, a change only shows once
 * the views are drawn again.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import gov.melvono.dx.oa.demo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class PicturesGridAdapter extends ArrayAdapter<ImageInfo> {
	Context context;
	int resource;
	/**
	 * This is the same list the ArrayAdapter holds; the delete button removes items from it
	 * directly.
	 */
	List<ImageInfo> listData;
	public boolean isUploading;

	public PicturesGridAdapter(Context context, int resource,
			List<ImageInfo> data) {
		super(context, resource, data);
		this.context = context;
		this.resource = resource;
		this.listData = data;
		this.isUploading = false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			convertView = layoutInflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.iv_table_icon);
			holder.deleteImage = (ImageView)convertView.findViewById(R.id.iv_delete);
			holder.uploadDoneCheckBox =(CheckBox)convertView.findViewById(R.id.cb_upload);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set first, because a recycled view may still show another item's
		// picture.
		holder.imageView.setImageResource(R.drawable.ofm_photo_icon);
		ImageInfo imageInfo = listData.get(position);
		// The tag lets a finished download check that this view still shows the same item.
		holder.imageView.setTag(imageInfo);
		try {
			
			
			if (imageInfo.localPath != null && !imageInfo.localPath.isEmpty()) {
				File imageFile = new File(imageInfo.localPath);
				if (imageFile.exists()) {

					// Decodes a thumbnail of about 80x80. A null bitmap is treated like a missing
					// file, so the catch below deletes the file and downloads it again.
					Bitmap bMap = safeDecodeStream(context,
							Uri.fromFile(imageFile), 80, 80);
					if (bMap == null) {
						throw new FileNotFoundException();
					}
					holder.imageView.setImageBitmap(bMap);
					
				} else {
					// A download only starts when a URL exists; the thumbnail appears once the
					// task finishes.
					if(imageInfo.urlPath != null && !imageInfo.urlPath.isEmpty()){
						new ImageDownloadTask(imageInfo,holder).execute();
					}
				}

			}

			else if (imageInfo.resouceId != 0) {
				holder.imageView.setImageResource(imageInfo.resouceId);
			}
			// The add button and uploaded pictures never show the delete or upload controls.
			if (imageInfo.isAddButton || imageInfo.hasUpload) {
				holder.deleteImage.setVisibility(View.GONE);
				holder.uploadDoneCheckBox.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
			} else {
				if ( isUploading) {
					holder.deleteImage.setVisibility(View.GONE);
					holder.uploadDoneCheckBox.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
				} else {
					holder.deleteImage.setVisibility(View.VISIBLE);
					holder.uploadDoneCheckBox.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.deleteImage
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									listData.remove(position);
									notifyDataSetChanged();
								}
							});

				}
			}
		} catch (FileNotFoundException e) {
			// Without a URL there is nothing to fetch again, so the cell keeps the placeholder.
			if (imageInfo.urlPath != null && !imageInfo.urlPath.isEmpty()) {
				File badFile = new File(imageInfo.localPath);
				if(badFile.exists()){
					badFile.delete();
				}
				new ImageDownloadTask(imageInfo,holder).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView imageView;
		ImageView deleteImage;
		CheckBox uploadDoneCheckBox;
		ProgressBar progressBar;
	}

	/**
	 * Downloads imageInfo.urlPath to imageInfo.localPath off the UI thread and returns that path,
	 * or an empty string on any failure.
	 */
	class ImageDownloadTask extends AsyncTask<Void, Void, String> {
		ViewHolder viewHolder;
		ImageInfo imageInfo;
		
		public ImageDownloadTask(ImageInfo imageInfo,ViewHolder viewHolder){
			this.imageInfo = imageInfo;
			this.viewHolder = viewHolder;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String filePath = "";
			try {
				String fileRootPath = ToolHelper.getAppCacheDirectoryPath(context)
						+ "/Download/";
				File downloadPathFile = new File(fileRootPath);
				if(!downloadPathFile.exists()){
					// mkdir only creates the last level, so the parent cache directory must
					// already exist.
					downloadPathFile.mkdir();
				}
				String urlPath = imageInfo.urlPath;
				filePath = imageInfo.localPath;
				File destFile = new File(filePath);
				// An existing file skips the download. createNewFile runs before the transfer, so
				// a failed download leaves an empty file; getView later decodes that to null,
				// deletes it and fetches it again.
				if (!destFile.exists()) {
					destFile.createNewFile();
					
					URL newUrl = null;
					if (!urlPath.toLowerCase().contains("http://")
							&& !urlPath.toLowerCase().contains("https://")) {
						newUrl = new URL(ConfigHelper.getServerWebRoot(context)
								+ urlPath);
					} else {
						newUrl = new URL(urlPath);
					}
					InputStream imageIS = newUrl.openStream();
					FileOutputStream imageOS = null;
					try {
						imageOS = new FileOutputStream(destFile);

						byte[] buf = new byte[1024];
						int len = 0;

						while ((len = imageIS.read(buf)) != -1) {
							imageOS.write(buf, 0, len);
						}
					} finally {
						DownloadHelper.safeClose(imageIS);
						DownloadHelper.safeClose(imageOS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			
			return filePath;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result!=null && !result.isEmpty()){
				try {
					Bitmap bMap = safeDecodeStream(context,
							Uri.fromFile(new File(result)), 80, 80);
					// The bitmap is dropped if the recycled view now shows another item.
					if (bMap != null && viewHolder.imageView.getTag() == imageInfo) {
						viewHolder.imageView.setImageBitmap(bMap);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		}

	}

	/**
	 * Decodes uri with a power-of-two sample size chosen so the image stays at least maxWidth by
	 * maxHeight. The stream is opened twice because the bounds pass uses it up. For example,
	 * 640x480 with limits of 80x80 halves twice to 160x120 (sample size 4) and stops there, since
	 * 60 is less than 80.
	 */
	public static Bitmap safeDecodeStream(Context context, Uri uri,
			int maxWidth, int maxHeight) throws FileNotFoundException {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		final ContentResolver resolver = context.getContentResolver();
		int sampleSize = 1;
		// When both limits are zero or below, the image is decoded at full size.
		if (maxWidth > 0 || maxHeight > 0) {
			options.inJustDecodeBounds = true;
			InputStream boundsIS = resolver.openInputStream(uri);
			try {
				BitmapFactory.decodeStream(new BufferedInputStream(
						boundsIS, 16 * 1024), null, options);
			} finally {
				DownloadHelper.safeClose(boundsIS);
			}

			int width, height;
			width = options.outWidth;
			height = options.outHeight;

			while (true) {
				// Stops before either side would fall below its limit; a limit of zero or less is
				// ignored.
				if (maxWidth > 0 && width / 2 < maxWidth) {
					break;
				}
				if (maxHeight > 0 && height / 2 < maxHeight) {
					break;
				}
				width /= 2;
				height /= 2;
				sampleSize *= 2;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;

		InputStream decodeIS = resolver.openInputStream(uri);
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(new BufferedInputStream(
					decodeIS, 16 * 1024), null, options);
		} finally {
			DownloadHelper.safeClose(decodeIS);
		}
		return bmp;

	}
}
