package net.pelvonia.android.work.filetransfer;

import java.util.List;

public class FileTransferResultSet {
	// 0:未执行任务 1：获得列表内容 5：再次发送成功 8：交换数量
	int resultCode = 0;

	// 是否已更新阅读状态
	boolean updateReadState = false;

	// 数据列表
	List<FileModel> fileList;

	// 交换数量
	String fileTransferNum = "";
}
