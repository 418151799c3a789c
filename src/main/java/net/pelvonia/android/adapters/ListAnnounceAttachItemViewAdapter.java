/*
 * Lists the attachments of an announcement, with an icon chosen from each file's extension and a
 * coloured name line showing its download state. getView inflates the given layout only for new
 * rows and caches the icon and name views in a ViewHolder tag. setValueToViewHolder does the
 * binding. updateDownloadState lets a caller refresh just the name line of a row that is already
 * displayed, after the item's downloadState changes.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

import net.pelvonia.android.work.announce.AnnounceAttachItem;

public class ListAnnounceAttachItemViewAdapter extends
		ArrayAdapter<AnnounceAttachItem> {
	/**
	 * Layout resource passed by the caller, inflated for each new row; it must contain iv_doc and
	 * tv_filename.
	 */
	private int resourceId;

	public ListAnnounceAttachItemViewAdapter(Context context, int viewId,
			List<AnnounceAttachItem> articleItems) {
		super(context, viewId, articleItems);
		this.resourceId = viewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AnnounceAttachItem item = getItem(position);

		ViewHolder viewHolder = null;
		View view = null;
		if (convertView == null) {
			// A new row sets its icon scale type once; recycled rows keep that setting and reuse
			// the cached views.
			view = LayoutInflater.from(getContext()).inflate(resourceId, null);

			viewHolder = new ViewHolder();
			viewHolder.fileIcon = (ImageView) view.findViewById(R.id.iv_doc);
			viewHolder.fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			viewHolder.fileName = (TextView) view.findViewById(R.id.tv_filename);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		setValueToViewHolder(viewHolder, item);

		return view;
	}

	class ViewHolder {
		ImageView fileIcon;
		TextView fileName;
	}

	/**
	 * Extension matching is exact and case-sensitive, so "PDF" or "Docx" fall through to the
	 * generic file icon. fileType and downloadState must not be null.
	 */
	private void setValueToViewHolder(ViewHolder viewHolder,
			AnnounceAttachItem item) {
		if (item.fileType.equals("docx") || item.fileType.equals("doc")) {
			viewHolder.fileIcon.setImageResource(R.drawable.word2);
		} else if (item.fileType.equals("xlsx") || item.fileType.equals("xls")) {
			viewHolder.fileIcon.setImageResource(R.drawable.excel2);
		} else if (item.fileType.equals("pptx") || item.fileType.equals("ppt")) {
			viewHolder.fileIcon.setImageResource(R.drawable.powerpoint2);
		} else if (item.fileType.equals("png") || item.fileType.equals("gif")
				|| item.fileType.equals("jpg") || item.fileType.equals("jpeg")) {
			viewHolder.fileIcon.setImageResource(R.drawable.image2);
		} else if (item.fileType.equals("pdf")) {
			viewHolder.fileIcon.setImageResource(R.drawable.pdf1);
		} else if (item.fileType.equals("zip") || item.fileType.equals("rar")) {
			viewHolder.fileIcon.setImageResource(R.drawable.rar1);
		} else if (item.fileType.equals("txt")) {
			viewHolder.fileIcon.setImageResource(R.drawable.text1);
		} else {
			viewHolder.fileIcon.setImageResource(R.drawable.file);
		}
		// The state text is green only when downloadState equals "已下载"; any other state, for
		// example one still downloading, is red.
		String type=item.downloadState.equals("已下载")?"green":"red";
		viewHolder.fileName.setText(Html.fromHtml("<font color=\"blue\">"
				+ item.vc_FileName + " [" + item.fileSize
				+ "] </font><font color=\"" +type
				+ "\">(" + item.downloadState + ")</font>"));
		
	}

	/**
	 * Works on a row view made by this adapter and reads its holder from the tag. A view with no
	 * holder is left unchanged. Any exception, such as a null view or a tag of another type, is
	 * printed and swallowed.
	 */
	public void updateDownloadState(View convertView,
			AnnounceAttachItem item) {
		try {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder != null) {
				String type=item.downloadState.equals("已下载")?"green":"red";
				viewHolder.fileName.setText(Html.fromHtml("<font color=\"blue\">"
						+ item.vc_FileName + " [" + item.fileSize
						+ "] </font><font color=\"" +type
						+ "\">(" + item.downloadState + ")</font>"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
