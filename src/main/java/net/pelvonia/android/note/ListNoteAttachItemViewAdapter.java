/*
 * Binds a list of note attachments to rows that show an icon picked by file extension, the size, a
 * name line built as HTML markup and the date added, with an optional checkbox for choosing
 * attachments. Rows are recycled through a ViewHolder kept as each view's tag. When checkboxes are
 * shown, a click checks that the file still exists and that the chosen total stays within 20MB. It
 * then writes the result into the entry and asks the hosting NoteToWorkPlan context to redraw the
 * selection state, so the context must be that activity whenever showCheckBox is true.
 */
package net.pelvonia.android.note;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.utilities.ConfigHelper;

/**
 * 笔记附件列表项Adapter
 *
 */
public class ListNoteAttachItemViewAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied, so the click listener's writes to isChecked land in the
	 * caller's own list entries.
	 */
	private List<NotesAttachInfo> coll;
	/**
	 * Fixed at construction; it decides both the checkbox visibility and whether a click listener
	 * is attached.
	 */
	private boolean showCheckBox;
	private static final String TAG = "ListNoteAttachItemViewAdapter";
	
	public ListNoteAttachItemViewAdapter(Context context, List<NotesAttachInfo> coll, boolean showCheckBox) {
		this.ctx = context;
		this.coll = coll;
		this.showCheckBox = showCheckBox;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public NotesAttachInfo getItem(int position) {
		return coll.get(position);
	}
	
	/**
	 * Linear scan by _id that returns the first match; duplicates after it are never reached, and
	 * no match gives null.
	 */
	public NotesAttachInfo getItemById(int attachid){
		for (NotesAttachInfo item : coll){
			if (item._id == attachid){
				return item;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the row position rather than _id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Fetched before the inflate branch because both new and recycled views need this entry's
		// _id.
		final NotesAttachInfo entity = coll.get(position);
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.note_attach_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvid = (TextView)convertView.findViewById(R.id.tv_attid);
			viewHolder.rl_AttachItem = (RelativeLayout)convertView.findViewById(R.id.rl_attachItem);
			viewHolder.fileIcon = (ImageView)convertView.findViewById(R.id.iv_icon);
			viewHolder.fileSize = (TextView)convertView.findViewById(R.id.fileSize);
			viewHolder.fileName = (TextView)convertView.findViewById(R.id.tv_content);
			viewHolder.addTime = (TextView)convertView.findViewById(R.id.tv_time);
			viewHolder.dv1 = (TextView)convertView.findViewById(R.id.tv_divider1);
			viewHolder.dv2 = (TextView)convertView.findViewById(R.id.tv_divider2);
			viewHolder.cbChoose = (CheckBox)convertView.findViewById(R.id.cb_choose);
			convertView.setTag(viewHolder);
			convertView.setId(entity._id);
		} else {
			// A recycled view still carries the previous row's id, so it is reset to the current
			// attachment here.
			convertView.setId(entity._id);
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final ViewHolder finalViewHolder = viewHolder;
		setValueToViewHolder(viewHolder, entity);
		// The listener is replaced on every bind so that it captures this row's entity and not the
		// one a recycled view last showed.
		if (showCheckBox){
			viewHolder.cbChoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 判断文件是否还存在，如果文件已不存在，则不能再执行附件的上传
					File tempFile = new File(entity.fileUrl);
					// Existence is rechecked at click time because the file may be deleted after
					// the row was drawn.
					if (tempFile.exists()) {
						// Only checking is tested against the limit; unchecking always goes
						// through.
						if (finalViewHolder.cbChoose.isChecked()) {
							// 判断单次上传附件的总大小
							double fileTotleSize = ((NoteToWorkPlan)ctx).choosedFileTotleSize;
							// Sizes are treated as bytes, for example a chosen 19922944 (19MB)
							// plus 2097152 (2MB) gives 21MB, which is over 20.0 and so is refused,
							// while exactly 20.0 is accepted.
							if (((fileTotleSize + entity.fileSize) / (1024 * 1024)) > 20.0) {
								// Both the box and the entity are reverted, and the early return
								// skips renderChooseFileState, so the host total is unchanged.
								finalViewHolder.cbChoose.setChecked(false);
								entity.isChecked = false;
								Toast.makeText(ctx, "单次上传附件大小总和不能大于20MB",
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// Copying the box state into the entity lets a later rebind restore it
						// through setChecked in setValueToViewHolder.
						entity.isChecked = finalViewHolder.cbChoose.isChecked();
						((NoteToWorkPlan) ctx).renderChooseFileState();
					} else {
						// A missing file forces the entry unchecked, whatever state the box
						// showed.
						entity.isChecked = false;
						finalViewHolder.cbChoose.setChecked(false);
						Toast.makeText(ctx, "文件丢失", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		return convertView;
	}

	private void setValueToViewHolder(ViewHolder viewHolder, NotesAttachInfo entity) {
		
		// The comparisons are exact and case-sensitive, so "PDF" gets the generic icon, and
		// fileExtension must not be null.
		if (entity.fileExtension.equals("docx")||entity.fileExtension.equals("doc")){
			viewHolder.fileIcon.setImageResource(R.drawable.word2);
		} else if (entity.fileExtension.equals("xlsx")||entity.fileExtension.equals("xls")){
			viewHolder.fileIcon.setImageResource(R.drawable.excel2);				
		} else if (entity.fileExtension.equals("pptx")||entity.fileExtension.equals("ppt")){
			viewHolder.fileIcon.setImageResource(R.drawable.powerpoint2);				
		} else if (entity.fileExtension.equals("png")||entity.fileExtension.equals("gif")||
				entity.fileExtension.equals("jpg")||entity.fileExtension.equals("jpeg")||
				entity.fileExtension.equals("bmp")) {	
			viewHolder.fileIcon.setImageResource(R.drawable.image2);
		} else if (entity.fileExtension.equals("pdf")){
			viewHolder.fileIcon.setImageResource(R.drawable.pdf1);				
		} else if (entity.fileExtension.equals("zip")||entity.fileExtension.equals("rar")||
				entity.fileExtension.equals("jar")||entity.fileExtension.equals("7z")||
				entity.fileExtension.equals("tgz")||entity.fileExtension.equals("gtar")||
				entity.fileExtension.equals("gz")){
			viewHolder.fileIcon.setImageResource(R.drawable.rar1);				
		} else if (entity.fileExtension.equals("mp3")||entity.fileExtension.equals("wav")||
				   entity.fileExtension.equals("ogg")||entity.fileExtension.equals("wma")||
				   entity.fileExtension.equals("mid")||entity.fileExtension.equals("ape")||
				   entity.fileExtension.equals("m3u")||entity.fileExtension.equals("m4a")||
				   entity.fileExtension.equals("aac")||entity.fileExtension.equals("mpga")){
			viewHolder.fileIcon.setImageResource(R.drawable.audio);				
		} else if (entity.fileExtension.equals("mp4")||entity.fileExtension.equals("rm")||
				   entity.fileExtension.equals("rmvb")||entity.fileExtension.equals("wmv")||
				   entity.fileExtension.equals("avi")||entity.fileExtension.equals("3gp")||
				   entity.fileExtension.equals("asf")||entity.fileExtension.equals("m4u")||
				   entity.fileExtension.equals("m4v")||entity.fileExtension.equals("mov")||
				   entity.fileExtension.equals("mpg4")){
			viewHolder.fileIcon.setImageResource(R.drawable.video);				
		} else if (entity.fileExtension.equals("txt")){
			viewHolder.fileIcon.setImageResource(R.drawable.text1);				
		} else {
			viewHolder.fileIcon.setImageResource(R.drawable.file);
		}
		
		// Visibility is set on every bind so a recycled row takes this adapter's setting.
		viewHolder.cbChoose.setVisibility(View.GONE);
		if (showCheckBox){
			viewHolder.cbChoose.setVisibility(View.VISIBLE);
			viewHolder.cbChoose.setChecked(entity.isChecked);
		}
		// The skin color is read on every bind for both dividers.
		viewHolder.dv1.setBackgroundColor(ConfigHelper.getNotesSkinColor(ctx));
		viewHolder.dv2.setBackgroundColor(ConfigHelper.getNotesSkinColor(ctx));
		
		viewHolder.tvid.setText(String.valueOf(entity._id));
		viewHolder.fileSize.setText("[附件大小：" + entity.fileSizeString + "]");
		String strFileLoss = "";
		// Missing files get a red lost marker appended to whichever name text is chosen below.
		if (!new File(entity.fileUrl).exists()) {
			strFileLoss = "<font color=\"red\">(丢失)</font>";
		}
		String fname = "";
		// A value of 0 means not uploaded, and any other value adds the red uploaded prefix before
		// the name.
		if (entity.isUploadedToWorkPlan == 0) {
			fname = "<font color=\"blue\">" + entity.fileName + "</font>";
		} else {
			fname = "<font color=\"red\">[已上传]</font><font color=\"blue\">"
					+ entity.fileName + "</font>";
		}
		// This is the same audio extension list as the icon branch. Audio rows show the recording
		// duration instead of the file name when one is known, and show a playing label while
		// isPlaying is set.
		if( entity.fileExtension.equals("mp3")||entity.fileExtension.equals("wav")||
			   entity.fileExtension.equals("ogg")||entity.fileExtension.equals("wma")||
			   entity.fileExtension.equals("mid")||entity.fileExtension.equals("ape")||
			   entity.fileExtension.equals("m3u")||entity.fileExtension.equals("m4a")||
			   entity.fileExtension.equals("aac")||entity.fileExtension.equals("mpga")) {
			if (!entity.isPlaying) {
				// An empty duration falls back to the normal file name line, and timeDuration must
				// not be null.
				if (!entity.timeDuration.equals("")) {
					if (entity.isUploadedToWorkPlan == 0) {
						viewHolder.fileName.setText(Html.fromHtml("<font color=\"black\">（"
								+ entity.countIndex + "）</font><font color=\"blue\">录音时长："
								+ entity.timeDuration + "</font>" + strFileLoss));
					} else {
						viewHolder.fileName.setText(Html.fromHtml("<font color=\"black\">（"
								+ entity.countIndex + "）</font><font color=\"red\">[已上传]</font>"
								+ "<font color=\"blue\">录音时长："
								+ entity.timeDuration + "</font>" + strFileLoss));
					}
					
				} else {
					viewHolder.fileName
							.setText(Html.fromHtml("<font color=\"black\">（"
									+ entity.countIndex + "）</font>" + fname
									+ strFileLoss));
				}
			} else {
				viewHolder.fileName.setText(Html
						.fromHtml("<font color=\"black\">（" + entity.countIndex
								+ "）</font><font color=\"red\">播放中...</font>"
								+ strFileLoss));
			}
		} else {
			viewHolder.fileName.setText(Html.fromHtml("<font color=\"black\">（"
					+ entity.countIndex + "）</font>" + fname + strFileLoss));
		}
		viewHolder.addTime.setText(entity.addDate);
	}
	
	/**
	 * Caches the child views found at inflate time so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		RelativeLayout rl_AttachItem;		
		TextView tvid;
		ImageView fileIcon;
		TextView fileSize;
		TextView fileName;
		TextView addTime;
		TextView dv1;
		TextView dv2;
		CheckBox cbChoose;
	}
}
