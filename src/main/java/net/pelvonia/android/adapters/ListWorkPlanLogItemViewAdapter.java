/*
 * Binds a list of work-plan log entries to recycled rows, keeping each row's views in a ViewHolder
 * stored in the row's tag. setValueToViewHolder first clears everything an earlier binding may
 * have left on the row. It then fills the row by contentType: plain HTML, HTML with images that
 * open a viewer on tap, or a voice entry that plays a local audio file on tap. Voice playback is
 * adapter-wide state. startPlayingVoice stops any clip already playing and starts a 300 ms task
 * that cycles the row's icon, and playMusic plays the file. On completion a chime plays and
 * stopVoiceAnimation restores the icon. Rows are matched to entries by the id text written into
 * tvid, so updates and animation frames only touch a row still showing the same entry.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.WorkPlanDetails;
import net.pelvonia.android.work.plan.WorkPlanDetailsFragment;

public class ListWorkPlanLogItemViewAdapter extends BaseAdapter {
	/**
	 * Used for toasts, the image viewer and the chime. The long-press handler casts it to
	 * WorkPlanDetails, so a row bound with any other context throws on long press.
	 */
	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Kept by reference and read on every call, so changes to the caller's list show up after the
	 * adapter is notified.
	 */
	private List<WorkPlanDetailsLogItem> coll;
	private static final String TAG = ListWorkPlanLogItemViewAdapter.class.getSimpleName(); 

	public ListWorkPlanLogItemViewAdapter(Context ctx,
			List<WorkPlanDetailsLogItem> coll) {
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public WorkPlanDetailsLogItem getItem(int i) {
		return coll.get(i);
	}

	/**
	 * Linear scan that returns the first entry with a matching id, or null when none matches.
	 */
	public WorkPlanDetailsLogItem getItemById(int id) {
		for (WorkPlanDetailsLogItem item : coll) {
			if (item.id == id)
				return item;
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when entries are inserted or
		// removed.
		return position;
	}

	/**
	 * Rebinds the given row only if its holder still shows item.id. For example, a row recycled to
	 * show entry 12 is left alone when entry 7 changes. Any exception, such as a row whose tag is
	 * not a ViewHolder, is printed and swallowed.
	 */
	public void updateItemContent(View convertView, WorkPlanDetailsLogItem item) {
		try {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder != null)
				if (holder.tvid.getText().equals(String.valueOf(item.id))) {
					setValueToViewHolder(holder, item);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WorkPlanDetailsLogItem entity = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.menu3_workplan_log_list_item, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.rlItem = (RelativeLayout) convertView
					.findViewById(R.id.rl_WorkPlanItem);
			viewHolder.tvid = (TextView) convertView
					.findViewById(R.id.tv_logid);
			viewHolder.user = (TextView) convertView
					.findViewById(R.id.tv_user);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.audioContent= (TextView) convertView
					.findViewById(R.id.tv_audioContent);
			// Turns URLs, emails and phone numbers in the text into tappable links. The same is
			// done for content below.
			viewHolder.audioContent.setAutoLinkMask(Linkify.ALL);
			viewHolder.audioContent.setMovementMethod(LinkMovementMethod
					.getInstance());

			viewHolder.content.setAutoLinkMask(Linkify.ALL);
			viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
			viewHolder.audiotime = (TextView) convertView
					.findViewById(R.id.tv_audioTime);
			viewHolder.top = (ImageView) convertView
					.findViewById(R.id.iv_top);
			convertView.setTag(viewHolder);
			// Each bind sets the row's view id to the entry id, in both branches, so the id
			// follows the entry when the row is recycled.
			convertView.setId(entity.id);
		} else {
			convertView.setId(entity.id);
		}
		ViewHolder finalViewHolder = (ViewHolder) convertView.getTag();
		setValueToViewHolder(finalViewHolder, entity);
		return convertView;
	}

	private void setValueToViewHolder(final ViewHolder finalViewHolder,
			final WorkPlanDetailsLogItem entity) {
		// Written first, because this text is the key that updateItemContent and
		// isHolderShowingPlayingEntity compare against.
		finalViewHolder.tvid.setText(String.valueOf(entity.id));

		// userId must be non-null. The current user's own entries get a fixed label instead of
		// their name.
		finalViewHolder.user.setText(entity.userId.equals(CurrentUser
				.getUserId()) ? "我" : entity.userName);
		finalViewHolder.time.setText(entity.opTime);
		
		// Resets the background, icon, text and click listener, because a recycled row may still
		// carry them from an entry of another type.
		finalViewHolder.content.setBackgroundResource(0);
		finalViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				0, 0);
		finalViewHolder.content.setText("");
		finalViewHolder.content.setOnClickListener(null);

		finalViewHolder.audioContent.setText("");
		finalViewHolder.audioContent.setVisibility(View.GONE);
		
		finalViewHolder.audiotime.setVisibility(View.GONE);
		// The pin is cleared and then set again only for entries with isTop true.
		finalViewHolder.top.setImageResource(0);
		if (entity.isTop) {
			finalViewHolder.top.setImageResource(R.drawable.pin);
		}
		
		// Types 1, 2/4 and 3/5 are handled. Any other value leaves the content cleared, with only
		// user, time and pin shown.
		switch (entity.contentType) {
		case 1: 
			finalViewHolder.content.setText(Html.fromHtml(entity.htmlContent));
			break;
		case 2: 
		case 4:  
			// Image tags are loaded through ToolHelper.imageGetterFromUrl.
			finalViewHolder.content.setText(Html.fromHtml(entity.htmlContent,
					ToolHelper.imageGetterFromUrl, null));
			finalViewHolder.content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens the local image list at index 0. An empty array shows a toast instead.
					if (entity.localImgUrls.length > 0)
						try {
							ToolHelper.viewLargeImageList(ctx,
									entity.localImgUrls,0);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ctx, "图片打开失败", Toast.LENGTH_LONG)
									.show();
						}
					else {
						Toast.makeText(ctx, "图片文件丢失", Toast.LENGTH_LONG).show();
					}

				}
			});
			break;
		case 3: 
		case 5: 
			finalViewHolder.audioContent.setVisibility(View.VISIBLE);
			finalViewHolder.audiotime.setVisibility(View.VISIBLE);
			finalViewHolder.audiotime.setText(entity.audioTime);
			// The literal string "null" counts as no transcript, so audioContent stays empty but
			// visible.
			if(!entity.htmlContent.equals("null"))
				finalViewHolder.audioContent.setText(Html.fromHtml(entity.htmlContent));
				
			finalViewHolder.content
					.setBackgroundResource(R.drawable.chatfrom_bg);
			// The idle voice icon is added only when audioDownloadStr is empty.
			finalViewHolder.content.setText(entity.audioDownloadStr);
			if(entity.audioDownloadStr.equals(""))
			finalViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.chatfrom_voice_playing, 0, 0, 0);

			finalViewHolder.content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping does nothing unless the audio file exists locally. The holder is
					// recorded first so that animation frames land on this row. startPlayingVoice
					// must come before playMusic because it may replace the player.
					if (new File(entity.audioUrl).exists()) {
						try {
							currentPlayingVoiceViewHolder = finalViewHolder;
							startPlayingVoice(entity, finalViewHolder);
							playMusic(entity.audioUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			break;
		}
		
		// Long press opens the popup menu of the first fragment in the activity's fragment
		// manager, which must be a WorkPlanDetailsFragment. Returning true consumes the event.
		finalViewHolder.rlItem.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				WorkPlanDetailsFragment wf = (WorkPlanDetailsFragment) ((WorkPlanDetails) ctx)
						.getSupportFragmentManager().getFragments().get(0);
				wf.showPopMenu(entity);
				return true;
			}
		});
	}


	static class ViewHolder {
		RelativeLayout rlItem;
		TextView tvid;
		TextView user;
		TextView time;
		ImageView top;
		TextView content;
		TextView audioContent;
		TextView audiotime;
	}

	/**
	 * The holder that started the clip now playing, used to restore its icon when another clip
	 * interrupts it.
	 */
	private ViewHolder previousPlayingVoiceViewHolder;
	/**
	 * The holder that the animation frames are drawn on.
	 */
	private ViewHolder currentPlayingVoiceViewHolder;
	/**
	 * The entry being played, or null when idle.
	 */
	private WorkPlanDetailsLogItem playingVoiceEntity;
	private Handler mHandler = new Handler();
	/**
	 * Reschedules itself every 300 ms until removeCallbacks is called in startPlayingVoice or
	 * stopVoiceAnimation.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			updateVoicePlayingVolume();
			mHandler.postDelayed(mPollTask, 300);
		}
	};

	/**
	 * Animation frame index, from 0 to 3.
	 */
	private int currentPlayingVoiceCount = 0;

	/**
	 * If a clip is playing, this stops polling, stops and releases the player, replaces it with a
	 * fresh one, resets the frame, and restores the idle icon on the old row if that row still
	 * shows the old entry. A player that exists but is not playing is left for playMusic to reset.
	 * The first frame is drawn 300 ms later.
	 */
	private void startPlayingVoice(WorkPlanDetailsLogItem entity,
			ViewHolder vh) {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				Log.v(TAG, "有文件正在播放中---------------------------------------");
				mHandler.removeCallbacks(mPollTask);
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mMediaPlayer = new MediaPlayer();
				currentPlayingVoiceCount=0;
				Log.v(TAG, "释放了资源---------------------------------------");
				if (previousPlayingVoiceViewHolder.tvid.getText().toString()
						.equals(String.valueOf(playingVoiceEntity.id)))
					previousPlayingVoiceViewHolder.content
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.chatfrom_voice_playing, 0, 0, 0);
			}
		}

		previousPlayingVoiceViewHolder = vh;
		playingVoiceEntity = entity;

		mHandler.postDelayed(mPollTask, 300);
	}

	/**
	 * Cycles the frames v0, v1, v2 and then idle, one per 300 ms tick, so a full cycle takes 1.2
	 * s. When the row has been recycled to another entry, the tick is skipped but polling goes on.
	 */
	private void updateVoicePlayingVolume() {
		if (playingVoiceEntity == null)
			return;
		if (!isHolderShowingPlayingEntity())
			return;

		switch (currentPlayingVoiceCount) {
		case 0:
			currentPlayingVoiceViewHolder.content
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.chatfrom_voice_playing_v0, 0, 0, 0);
			currentPlayingVoiceCount = 1;
			break;
		case 1:
			currentPlayingVoiceViewHolder.content
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.chatfrom_voice_playing_v1, 0, 0, 0);
			currentPlayingVoiceCount = 2;
			break;
		case 2:
			currentPlayingVoiceViewHolder.content
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.chatfrom_voice_playing_v2, 0, 0, 0);
			currentPlayingVoiceCount = 3;
			break;
		case 3:
			currentPlayingVoiceViewHolder.content
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.chatfrom_voice_playing, 0, 0, 0);
			currentPlayingVoiceCount = 0;
			break;
		}
	}

	private boolean isHolderShowingPlayingEntity() {
		return currentPlayingVoiceViewHolder != null && playingVoiceEntity != null
				&& currentPlayingVoiceViewHolder.tvid.getText().toString()
						.equals(String.valueOf(playingVoiceEntity.id));
	}

	// Ends the playing animation, puts the row's icon back if it still shows the entry, and
	// forgets the entry.
	private void stopVoiceAnimation() {
		mHandler.removeCallbacks(mPollTask);
		if (isHolderShowingPlayingEntity())
			currentPlayingVoiceViewHolder.content
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.chatfrom_voice_playing, 0, 0, 0);
		currentPlayingVoiceCount = 0;
		// Clearing the entry makes any tick still queued return early.
		playingVoiceEntity = null;
	}

	private MediaPlayer mMediaPlayer;

	/**
	 * reset() returns the player to idle so it can take a new data source whether it is new or has
	 * played before. prepare() blocks until the file is ready.
	 */
	private void playMusic(String name) {
		try {
			if (mMediaPlayer == null)
				mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {

					// The chime uses its own player, which releases itself when the chime ends.
					final MediaPlayer mp = MediaPlayer.create(ctx,
							R.raw.play_completed);
					mp.start();
					mp.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer completedPlayer) {
							mp.release();
						}
					});

					stopVoiceAnimation();
					mMediaPlayer.release();
					// Nulling the field makes the next playMusic create a new player.
					mMediaPlayer = null;
				}
			});
		} catch (Exception e) {
			// Any failure, such as a bad path or a prepare error, is printed and the animation is
			// stopped. The player itself is kept.
			e.printStackTrace();
			stopVoiceAnimation();
		}
	}
}
