/*
 * Pages through a fixed array of two drawables, creating an ImageView for a page when the pager
 * asks for it and removing it when the page is dropped, so only the pages the ViewPager keeps
 * alive exist.
 */
package net.pelvonia.android.controls;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gov.melvono.dx.oa.demo.R;

/**
 * 图片左右滑动浏览
 */
public class ImageViewPagerActivity extends Activity {

	/**
	 * Page count and order come from this array.
	 */
	private final int[] images = {R.drawable.banner, R.drawable.defaultpic};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_pager);
		ViewPager pager = (ViewPager) findViewById(R.id.vp_images);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the key, so identity is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImageViewPagerActivity.this);
				image.setImageResource(images[position]);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
