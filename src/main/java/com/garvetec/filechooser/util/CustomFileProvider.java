package com.garvetec.filechooser.util;

import android.support.v4.content.FileProvider;

/**
 * 文件共享，继承FileProvider
 */
public class CustomFileProvider extends FileProvider {
}
