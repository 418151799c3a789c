/*
 * Shows a work plan's attachments in a list view, one row per attachment with a type icon,
 * uploader, file size, a colored caption and the add time. getView inflates or recycles a row,
 * caches its views in a ViewHolder tag and binds them through setValueToViewHolder.
 * updateItemDownLoadState rebinds one row that is already on screen from a given item, so a
 * changed item can be redrawn without rebuilding the list. The attachment list is held as given
 * and read on each call.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanAttachItem;

public class ListWorkPlanAttachItemViewAdapter extends BaseAdapter{
	private static final String TAG = "ListWorkPlanAttachItemViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<WorkPlanAttachItem> coll;

	public ListWorkPlanAttachItemViewAdapter(Context context, List<WorkPlanAttachItem> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public WorkPlanAttachItem getItem(int position) {
		return coll.get(position);
	}
	
	/**
	 * First attachment whose id equals the argument, else null.
	 */
	public WorkPlanAttachItem getItemById(String id){
		for(WorkPlanAttachItem wpai : coll){
			if(wpai.id.equals(id)){
				return wpai;
			}
		}
		return null;
	}
	
	
	public void updateItemDownLoadState(View convertView, WorkPlanAttachItem wpaitem) {
		try {
    		ViewHolder h = (ViewHolder) convertView.getTag();
    		// The id text written into each row records which attachment it shows; a recycled row
    		// that now shows another attachment fails this check and is left alone.
    		if(h!=null && h.tvid.getText().equals(String.valueOf(wpaitem.id)))
    		{
    			setValueToViewHolder(h,wpaitem);
    		}
	    }
		catch (Exception e) {
	         e.printStackTrace();
	    }
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WorkPlanAttachItem entity = coll.get(position);
		ViewHolder viewHolder = null;
		// Child views are looked up only when a row is inflated; a recycled row reuses the holder
		// kept in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu3_workplan_attach_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvid = (TextView) convertView.findViewById(R.id.tv_attid);
			viewHolder.rl_AttachItem = (RelativeLayout) convertView.findViewById(R.id.rl_attachItem);
			viewHolder.fileIcon = (ImageView) convertView.findViewById(R.id.iv_doc);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.name);
			//增加文件大小显示
			viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.addTime = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setValueToViewHolder(viewHolder,entity);
		return convertView;
	}
	

	private void setValueToViewHolder(ViewHolder viewHolder,WorkPlanAttachItem entity) {
		// icon by attachment file type
		if(entity.fileType.equals("docx")||entity.fileType.equals("doc")){
			viewHolder.fileIcon.setImageResource(R.drawable.word2); 
		}
		else if(entity.fileType.equals("xlsx")||entity.fileType.equals("xls")){
			viewHolder.fileIcon.setImageResource(R.drawable.excel2); 
		}
		else if(entity.fileType.equals("pptx")||entity.fileType.equals("ppt")){
			viewHolder.fileIcon.setImageResource(R.drawable.powerpoint2); 
		}
		else if(entity.fileType.equals("png")||entity.fileType.equals("gif")||entity.fileType.equals("jpg")||entity.fileType.equals("jpeg")||entity.fileType.equals("bmp")){
			viewHolder.fileIcon.setImageResource(R.drawable.image2); 
		}
		else if(entity.fileType.equals("pdf")){
			viewHolder.fileIcon.setImageResource(R.drawable.pdf1); 
		}
		else if(entity.fileType.equals("zip")||entity.fileType.equals("rar")||entity.fileType.equals("jar")||entity.fileType.equals("7z")||entity.fileType.equals("tgz")||entity.fileType.equals("gtar")||entity.fileType.equals("gz")){
			viewHolder.fileIcon.setImageResource(R.drawable.rar1); 
		}
		else if(entity.fileType.equals("mp3")||entity.fileType.equals("wav")||entity.fileType.equals("ogg")||entity.fileType.equals("wma")||entity.fileType.equals("mid")||entity.fileType.equals("ape")||entity.fileType.equals("m3u")||entity.fileType.equals("m4a")||entity.fileType.equals("aac")||entity.fileType.equals("mpga")){
			viewHolder.fileIcon.setImageResource(R.drawable.audio); 
		}
		else if(entity.fileType.equals("mp4")||entity.fileType.equals("rm")||entity.fileType.equals("rmvb")||entity.fileType.equals("wmv")||entity.fileType.equals("avi")||entity.fileType.equals("3gp")||entity.fileType.equals("asf")||entity.fileType.equals("m4u")||entity.fileType.equals("m4v")||entity.fileType.equals("mov")||entity.fileType.equals("mpg4")){
			viewHolder.fileIcon.setImageResource(R.drawable.video); 
		}
		else if(entity.fileType.equals("txt")){
			viewHolder.fileIcon.setImageResource(R.drawable.text1); 
		}
		else {
			viewHolder.fileIcon.setImageResource(R.drawable.file); 
		}
		// The id is written into the row so updateItemDownLoadState can tell which attachment a
		// recycled row currently shows.
		viewHolder.tvid.setText(String.valueOf(entity.id));
		//显示操作人为我而不是用户id
		viewHolder.userName.setText(entity.userId.equals(CurrentUser.getUserId())?"我":entity.userName);
		//添加文件大小[104KB]
		viewHolder.fileSize.setText("["+entity.fileSizeString+"]");
		// The caption is HTML: a bracketed marker that reads 新增 (new) in red for a new attachment
		// or the black count index otherwise, the file name in blue, then the download state in
		// green when it is 已下载 (downloaded) and red for any other state; an old item with index 2,
		// file a.doc and state 已下载 renders as （2）a.doc(已下载).
		String downloadStateColor = entity.downloadState.equals("已下载")?"green":"red";
		String cStr = entity.isNew?"新增":String.valueOf(entity.countIndex);
		String di = entity.isNew?"red":"black";
		viewHolder.fileName.setText(Html.fromHtml("<font color=\""+di+"\">（"+cStr+"）</font>"+"<font color=\"blue\">"+entity.fileName+"</font>"+"<font color=\""+downloadStateColor+"\">("+entity.downloadState+")</font>"));
	    viewHolder.addTime.setText(entity.addTime);
	}
	
	/**
	 * Child views of one row, looked up once at inflation and kept as the row's tag.
	 */
	static class ViewHolder {
		RelativeLayout rl_AttachItem;
		TextView tvid;
		TextView userName;
		TextView fileSize;
		TextView fileName;
		ImageView fileIcon;
		TextView addTime;
	}
	
}
