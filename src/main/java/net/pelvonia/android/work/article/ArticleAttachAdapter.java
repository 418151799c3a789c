/*
 * Renders article attachments in a list, showing an icon chosen by file extension plus the name,
 * size and download state as coloured HTML text. Row views are reused through a ViewHolder kept as
 * each view's tag. The updateDownloadState overloads work as a pair: one sets an item's state from
 * whether its local file exists, the other redraws one row's text from an item.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

//引入Adapter的主要作用是用来适配ListView的数据
public class ArticleAttachAdapter extends ArrayAdapter<ArticleAttachItem> {
    /**
     * Layout resource inflated for every new row.
     */
    private int resourceId;
    Context context;
    /**
     * The same list the ArrayAdapter displays, kept so updateDownloadState can search it by ID.
     */
    List<ArticleAttachItem> attachList;
    
    public ArticleAttachAdapter(Context context, int textViewResourceId, List<ArticleAttachItem> objects) {  
        super(context, textViewResourceId, objects);  
        resourceId = textViewResourceId;
        attachList = objects;
    }  
    
    /**
     * 这个方法负责返回每一个子项，
     * 我们每次可以拿到一个ArticleAttachItem实例，
     * 然后来填充列表的每一项。
     * @param i 每一项的索引
     * @param view 之前加载好的布局（可重用）
     * @param parent 对应的关联ListView控件
     * @return 返回填充好的View作为每一个子项的视图，才能在随后显示在相应位置
     */
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ArticleAttachItem item = getItem(i);  // 获取此项的实例
        ViewHolder viewHolder = null;
        if (view == null) {
            // 使用LayoutInflater为此子项加载我们传入的布局
            view = LayoutInflater.from(getContext()).inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.fileIcon = (ImageView) view.findViewById(R.id.iv_doc);
            viewHolder.fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            viewHolder.fileName = (TextView) view.findViewById(R.id.tv_filename);
            view.setTag(viewHolder); //把this.ViewHolder和View绑定在一起
        } else {
            viewHolder = (ViewHolder) view.getTag();
            //取出保存的ViewHolder
        }
        // Runs for new and recycled views alike, since a recycled view still shows the previous
        // row's data.
        setValueToViewHolder(viewHolder, item);
        return view;
    }
    
    class ViewHolder {
        ImageView fileIcon;
        TextView fileName;
    }
    
    private void setValueToViewHolder(ViewHolder viewHolder, ArticleAttachItem item){
        //根据文件后缀得到不同的图标
        if(item.fileType.equals("docx") || item.fileType.equals("doc")){
            viewHolder.fileIcon.setImageResource(R.drawable.word2);
        } else if(item.fileType.equals("xlsx") || item.fileType.equals("xls")){
            viewHolder.fileIcon.setImageResource(R.drawable.excel2);
        } else if(item.fileType.equals("pptx") || item.fileType.equals("ppt")){
            viewHolder.fileIcon.setImageResource(R.drawable.powerpoint2);
        } else if(item.fileType.equals("png") || item.fileType.equals("gif") || item.fileType.equals("jpg") || item.fileType.equals("jpeg")){
            viewHolder.fileIcon.setImageResource(R.drawable.image2);
        } else if(item.fileType.equals("pdf")){
            viewHolder.fileIcon.setImageResource(R.drawable.pdf1);
        } else if(item.fileType.equals("zip") || item.fileType.equals("rar")){
            viewHolder.fileIcon.setImageResource(R.drawable.rar1);
        } else if(item.fileType.equals("txt")){
            viewHolder.fileIcon.setImageResource(R.drawable.text1);
        }
        else {
            viewHolder.fileIcon.setImageResource(R.drawable.file);
        }

        //下载状态
        String downloadStateColor = item.downloadState.equals("已下载")? "green" : "red";
        // For example, an item named report.pdf with size 1.5M and state 已下载 shows "report.pdf
        // [1.5M]" in blue followed by "(已下载)" in green.
        String fileInfo = "<font color=\"blue\">" + item.vc_FileName + " [" + item.fileSize + "] " + "</font>"
        		+ "<font color=\"" + downloadStateColor + "\">(" + item.downloadState + ")" + "</font>";
        viewHolder.fileName.setText(Html.fromHtml(fileInfo));
    }

    /**
     * Redraws one row without calling getView, so the view must come from getView with a
     * ViewHolder tag; otherwise nothing changes. Here the size is shown in parentheses, not the
     * brackets used by getView.
     */
    public void updateDownloadState(View view, ArticleAttachItem item){
        try {
        	ViewHolder holder2 = (ViewHolder) view.getTag();
            if (holder2 != null){
                String downloadStateColor = item.downloadState.equals("已下载")? "green" : "red";
                String fileInfo = "<font color=\"blue\">" + item.vc_FileName + "(" + item.fileSize + ")" + "</font>"
                		+ "<font color=\"" + downloadStateColor + "\">(" + item.downloadState + ")" + "</font>";
                holder2.fileName.setText(Html.fromHtml(fileInfo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes only the item's downloadState, stopping at the first matching ID; the row text
     * updates on the next getView or on the view-based overload.
     */
    public void updateDownloadState(String attachId){
        for(ArticleAttachItem aai : attachList){
            if(aai.ID.equals(attachId)){
                // localFileUrl must be set, because new File throws NullPointerException for a
                // null path.
                File file = new File(aai.localFileUrl);
                aai.downloadState = ( file.exists() ? "已下载" : "未下载" );
                break;
            }
        }
    }
}
