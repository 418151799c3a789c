/*
 * Activity that decodes the image file at the "filePath" extra and shows it as its whole content,
 * titled with the "fileName" extra.
 */
package com.evtania.app.graphics.viewer;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the image file named by the "filePath" extra, titled by "fileName".
 */
public class ImageViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("fileName"));
        ImageView imageView = new ImageView(this);
        // decodeFile returns null when the file cannot be decoded, and the view then shows
        // nothing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
        setContentView(imageView);
    }
}
