/*
 * Displays one image: onCreate inflates app_image_browser, takes the data URI of the launching
 * intent and passes it with the ImageView to ImageUtil.loadImage.
 */
package net.pelvonia.android.controls;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ImageUtil;

public class ImageBrowserActivity extends Activity {
    private ImageView photoView;
    private Uri imgUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_image_browser);

        photoView = ((ImageView) findViewById(R.id.iv_photo));
        // With no intent, imgUri keeps its default null, and that null still goes to loadImage.
        if (getIntent() != null) {
            imgUri = getIntent().getData();
        }
        ImageUtil.loadImage(photoView, imgUri);
    }
}
