/*
 * Shows one file exchange passed in the intent, together with its attachments. onCreate fills the
 * fields and wires up the list. Each time the page returns, onResume asks FileTransferDownTask
 * (action "6") for the attachment list and replaces the shared files list that FilesAdapter reads.
 * Tapping an attachment opens the local copy or starts a download. For sent exchanges the
 * top-right menu can call edit() and send(); send() posts action "5" and finishes with RESULT_OK
 * on success.
 */
package net.pelvonia.android.work.filetransfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件交换详情：标题、收发人、内容和附件列表。点击附件下载（已下载的直接打开）；
 * 已发的交换可从右上角菜单编辑后再次发送。Extra "FileTransfer": the FileTransferModel shown.
 */
public class FileTransferDetail extends Activity {

	private FileTransferModel fileTransfer;
	private EditText titleText;
	private EditText contentText;
	private final List<FileModel> files = new ArrayList<FileModel>();
	private BaseAdapter filesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_file_transfer_detail);
		// The extra is required, because the lines below dereference it directly.
		fileTransfer = (FileTransferModel) getIntent().getSerializableExtra("FileTransfer");

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (EditText) findViewById(R.id.tv_filetransfer_title);
		titleText.setText(fileTransfer.title);
		contentText = (EditText) findViewById(R.id.tv_content);
		contentText.setText(fileTransfer.content);
		// Type "1" is treated as sent. For a sent exchange the person line shows the receiver, and
		// the time is the send time once sent, otherwise the add time. Any other type shows the
		// sender and the receive time.
		boolean sent = fileTransfer.type.equals("1");
		((TextView) findViewById(R.id.tv_persons)).setText(sent ? "接收人：" + fileTransfer.receiveUserRealName
				: "发送人：" + fileTransfer.sendUserRealName);
		((TextView) findViewById(R.id.tv_time)).setText(sent ? (fileTransfer.sendState ? fileTransfer.sendTime
				: fileTransfer.addTime) : fileTransfer.receiveTime);

		final ImageButton rightBtn = (ImageButton) findViewById(R.id.right_btn);
		// Only sent exchanges get the menu, so edit and send are reachable only for them.
		rightBtn.setVisibility(sent ? View.VISIBLE : View.GONE);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new FileTransferTopRightMenu(FileTransferDetail.this, 2).showAsDropDown(rightBtn);
			}
		});

		ListView filesListView = (ListView) findViewById(R.id.lv_files);
		filesAdapter = new FilesAdapter();
		filesListView.setAdapter(filesAdapter);
		filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileModel file = files.get(position);
				// Downloaded files open from localFileUrl; files with an empty fileUrl ignore the
				// tap.
				if ("已下载".equals(file.downloadState)) {
					ToolHelper.openFile(FileTransferDetail.this, new File(file.localFileUrl));
				} else if (!file.fileUrl.equals("")) {
					// 下载到FileTransferDownTask检查的位置：缓存目录/Download/交换ID_文件名
					DownloadHelper.DownloadWebResource(FileTransferDetail.this, file.fileUrl,
							fileTransfer.id + "_" + file.fileName, "下载文件");
				}
			}
		});
	}

	/**
	 * 每次回到本页都重新取附件列表，下载状态随之更新。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new FileTransferDownTask(this, "6", idParam().toString()) {
			@Override
			protected void onPostExecute(FileTransferResultSet result) {
				// On any other result code the previous list stays.
				if (result.resultCode == 1) {
					files.clear();
					files.addAll(result.fileList);
					filesAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	private JSONObject idParam() {
		JSONObject json = new JSONObject();
		try {
			// The put sits inside try because JSONObject.put declares JSONException; on failure
			// the object is returned without the id.
			json.put("FileTransferId", fileTransfer.id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// 编辑：标题和内容可修改，之后从菜单再次发送
	public void edit() {
		titleText.setEnabled(true);
		contentText.setEnabled(true);
		titleText.requestFocus();
	}

	// 以当前标题和内容再次发送给原接收人，返回列表刷新
	public void send() {
		// Starts from the id object, so the server gets FileTransferId plus the edited Title and
		// Content.
		JSONObject json = idParam();
		try {
			json.put("Title", titleText.getText().toString());
			json.put("Content", contentText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new FileTransferDownTask(this, "5", json.toString()) {
			@Override
			protected void onPostExecute(FileTransferResultSet result) {
				if (result.resultCode != 5) {
					Toast.makeText(FileTransferDetail.this, "发送失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// setResult must come before finish so the result is delivered.
				setResult(RESULT_OK);
				finish();
			}
		};
	}

	private class FilesAdapter extends BaseAdapter {
		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(FileTransferDetail.this).inflate(R.layout.app_file_transfer_selected_file_item, parent, false);
				// The delete button is hidden only when a row is inflated; recycled rows already
				// have it hidden.
				v.findViewById(R.id.delete).setVisibility(View.GONE);
			}
			FileModel file = files.get(position);
			((TextView) v.findViewById(R.id.fileName)).setText(file.fileName);
			((TextView) v.findViewById(R.id.fileSize)).setText(file.fileSizeStr);
			((TextView) v.findViewById(R.id.fileModifyDate)).setText(file.downloadState);
			return v;
		}
	}
}
