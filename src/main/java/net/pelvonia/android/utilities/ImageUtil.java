/*
 * Turns path strings into Uris, loads them into ImageViews with Picasso using default drawables,
 * and decodes local image files as downsampled Bitmaps.
 */
package net.pelvonia.android.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import gov.melvono.dx.oa.demo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * 说明：图片加载处理器
 * 
 * 
 */
public class ImageUtil {

    /**
     * 依据图片的URL路径获得Uri实例
     *
     * @param imageURL
     * @return Uri
     */
    public static Uri getImageUrlToUri(String imageURL) {
        Uri imageURI = null;
        if ((!TextUtils.isEmpty(imageURL))) {
            // The "http" check is case-insensitive and also matches https. Absolute paths become
            // file Uris. Anything else, including null or empty input, yields null, which
            // loadImage and loadHead show as their default drawable.
            if (imageURL.toLowerCase().startsWith("http")) {
                imageURI = Uri.parse(imageURL);
            } else if (imageURL.startsWith("/")) {
                imageURI = Uri.fromFile(new File(imageURL));
            }
        }
        return imageURI;
    }

    /**
     * 加载Uri图片
     *
     * @param view
     * @param uri
     */
    public static void loadImage(ImageView view, Uri uri) {
        if (view == null) {
            return;
        }
        if (uri == null) {
            view.setImageResource(R.drawable.defaultpic);
            return;
        }
        if (!TextUtils.isEmpty(uri.toString())) {
            // Tagging by the view's Context groups every request from one screen, so Picasso can
            // pause or cancel them together.
            Picasso.with(view.getContext()).load(uri)
                    .placeholder(R.drawable.defaultpic)
                    .error(R.drawable.errorpic).tag(view.getContext())
                    .into(view);
        }
    }

    public static void loadHead(ImageView view, Uri uri) {
        if (view == null) {
            return;
        }
        if (uri == null) {
            view.setImageResource(R.drawable.defaulthead);
            return;
        }
        if (!TextUtils.isEmpty(uri.toString())) {
            // Unlike loadImage, a failed load falls back to the default head rather than a
            // separate error picture.
            Picasso.with(view.getContext()).load(uri)
                    .placeholder(R.drawable.defaulthead)
                    .error(R.drawable.defaulthead).tag(view.getContext())
                    .into(view);
        }
    }

    public static Bitmap safeDecodeStream(Context context, String SourceImageUri, int maxWidth) throws FileNotFoundException {

        Uri uri = Uri.parse("file://" + SourceImageUri);

        BitmapFactory.Options opts = null;
        opts = new BitmapFactory.Options();

        ContentResolver res = context.getContentResolver();

        // When maxWidth is 0 or less, be stays 1 and the image decodes at full size.
        int be = 1;
        if (maxWidth > 0) {
            opts.inJustDecodeBounds = true;
            BufferedInputStream boundsIn = new BufferedInputStream(res.openInputStream(uri), 16 * 1024);
            try {
                BitmapFactory.decodeStream(boundsIn, null, opts);
            } finally {
                DownloadHelper.safeClose(boundsIn);
            }

            int tmpWidth = opts.outWidth;

            // The loop halves until the next halving would drop below maxWidth. For example,
            // outWidth 4000 and maxWidth 800 give 2000 (be 2), then 1000 (be 4), then stop because
            // 500 < 800. The result is never narrower than maxWidth unless the source already is.
            while (true) {
                if (maxWidth > 0 && tmpWidth / 2 < maxWidth)
                    break;
                tmpWidth /= 2;
                be *= 2;
            }
        }
        opts.inJustDecodeBounds = false;

        // be is always a power of two, which is what BitmapFactory applies exactly.
        opts.inSampleSize = be;
        BufferedInputStream in = new BufferedInputStream(res.openInputStream(uri), 16 * 1024);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            DownloadHelper.safeClose(in);
        }
    }
}
