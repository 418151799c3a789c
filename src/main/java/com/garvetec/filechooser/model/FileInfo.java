/*
 * Plain data holder for one chosen file's name, path, size text, modify time and type, built from
 * a TFile when results are returned.
 */
package com.garvetec.filechooser.model;

public class FileInfo {
	/**
	 * 文件名
	 */
	public String fileName;

	/**
	 * 本地SD卡或者手机路径
	 */
	public String filePath;

	/*
	 * 文件大小
	 * */
	public String fileSizeStr;

	/**
	 * 最后修改时间
	 */
	public String lastModifyTime;

	public TFile.MimeType mimeType;
}
