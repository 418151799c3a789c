/*
 * Lists the files chosen for attaching, showing name, size, modification date and a type icon per
 * row, plus a delete button. Image files first show a placeholder and ask the loader to read the
 * picture from disk, keyed by position, with results going to the given listener. Other types get
 * an icon from FileManager for their MIME type. Delete removes the entry from the list passed to
 * the constructor and refreshes, but only while the static canDelete flag is true.
 */
package net.pelvonia.android.work.filetransfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvetec.filechooser.controller.SyncImageLoader;
import com.garvetec.filechooser.model.FileInfo;
import com.garvetec.filechooser.model.TFile;
import com.garvetec.filechooser.util.FileManager;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

/**
 * 列表适配器
 */
public class SelectedFileAdapter extends BaseAdapter {
	/**
	 * Static, so changing it turns deletion on or off for every instance at once.
	 */
	public static boolean canDelete = true;

	private List<FileInfo> data;
	private Context cxt;
	private SyncImageLoader syncImageLoader;
	private SyncImageLoader.OnImageLoadListener imageLoadListener;
	private FileManager bfm;

	public SelectedFileAdapter(List<FileInfo> data, Context cxt,
			SyncImageLoader syncImageLoader,
			SyncImageLoader.OnImageLoadListener imageLoadListener) {
		this.data = data;
		this.cxt = cxt;
		this.syncImageLoader = syncImageLoader;
		this.imageLoadListener = imageLoadListener;
		bfm = FileManager.getInstance();
	}

	public int getCount() {
		// A null list counts as empty.
		if (data != null)
			return data.size();
		return 0;
	}

	/**
	 * Returns the position rather than the FileInfo; item ids are always 0.
	 */
	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int pos) {
		return 0;
	}

	public View getView(int position, View child, ViewGroup parent) {
		ViewHolder holder;
		if (child == null) {
			child = LayoutInflater.from(cxt).inflate(
					R.layout.app_file_transfer_selected_file_item, null);
			holder = new ViewHolder();
			holder.fileType = (ImageView) child.findViewById(R.id.fileType);
			holder.fileName = (TextView) child.findViewById(R.id.fileName);
			holder.fileSize = (TextView) child.findViewById(R.id.fileSize);
			holder.fileModifyDate = (TextView) child
					.findViewById(R.id.fileModifyDate);
			holder.delete = (ImageView) child.findViewById(R.id.delete);
			child.setTag(holder);
		} else {
			holder = (ViewHolder) child.getTag();
		}

		final FileInfo bxFile = data.get(position);
		child.setId(position);
		holder.fileName.setText(bxFile.fileName);
		holder.fileSize.setText(bxFile.fileSizeStr);
		holder.fileModifyDate.setText(bxFile.lastModifyTime);

		// The placeholder is set first, so a recycled row does not keep the previous file's
		// picture while the disk load runs.
		if (bxFile.mimeType.equals(TFile.MimeType.IMAGE)) {
			holder.fileType.setImageResource(R.drawable.bxfile_file_default_pic);
			if (syncImageLoader != null && imageLoadListener != null) {
				syncImageLoader.loadDiskImage(position, bxFile.filePath,
						imageLoadListener);
			}
		} else {
			holder.fileType.setImageResource(bfm
					.getMimeDrawable(bxFile.mimeType));
		}

		// A new listener is set on each bind so that delete targets this row's FileInfo; the
		// removal changes the caller's list itself, not a copy.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(canDelete){
					data.remove(bxFile);
					notifyDataSetChanged();
				}
			}
		});

		return child;
	}

	class ViewHolder {
		ImageView fileType;
		TextView fileName;
		TextView fileSize;
		ImageView delete;
		TextView fileModifyDate;
	}
}
