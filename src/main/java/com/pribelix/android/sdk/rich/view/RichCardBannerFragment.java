/*
 * A fragment that shows rich messages as a rotating banner. onStart asks RichMessageUtility to
 * sync, then builds one RichBannerItem per message, each loading its card image in the background.
 * Once every item reports its image as loaded, or has none, a CountDownTimer shows the next item
 * each BANNER_ANIMATION_TIME_SECONDS and restarts itself; onStop cancels it and the started flag
 * keeps a late load from starting one. The public static fields are settings shared by every
 * instance, and tapping an item opens the detail or grid activity with the message ids.
 */
package com.pribelix.android.sdk.rich.view;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.pribelix.android.sdk.rich.RichMessagesResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class RichCardBannerFragment extends Fragment {

	/* Turn on/off the automatic scaling of the image to fit the banner view */
	public static boolean AUTO_SCALE_IMAGE = true;

	/* Whether to forward onto the detailed view rather than the grid view */
	public static boolean FORWARD_TO_DETAIL = true;

	/*
	 * Banner settings; when auto scaling is off, the image width and height are used to scale the image
	 */
	public static int BANNER_HEIGHT = 150;
	public static int BANNER_TEXT_FONT_SIZE = 12;
	public static int BANNER_ANIMATION_TIME_SECONDS = 5;
	public static int BANNER_IMAGE_WIDTH = 300;
	public static int BANNER_IMAGE_HEIGHT = 150;
	/**
	 * Activities launched on tap; replacing either class changes the target for every banner.
	 */
	public static Class RICH_DETAIL_ACTIVITY = RichCardDetailActivity.class;
	public static Class RICH_GRID_ACTIVITY= RichCardGridActivity.class;
	public static String NO_CONTENT_TEXT = "No promotions at this time.";

	// Used to track which banner needs to be shown
	private int currentBanner = 0;
	/**
	 * Each instance keeps its own items, so they go with its activity. Each successful load resets
	 * both.
	 */
	private List<RichBannerItem> bannerItems = new ArrayList<RichBannerItem>();

	/**
	 * Set in onAttach; used to start activities and to read the screen width when scaling images.
	 */
	private Activity currentActvity;
	private CountDownTimer animationTimer;
	private RichCardBannerHandler richCardBannerHandler;
	/**
	 * Never reset, so willDisplayBanner and bannerDidDisplay fire once per fragment instance.
	 */
	private boolean bannerDisplayed = false;
	// Between onStart and onStop; a load that answers after onStop starts no timer.
	private boolean started = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// onStart and displayNextBannerItem cast getView() to LinearLayout, so the root must stay
		// one.
		LinearLayout ll = new LinearLayout(inflater.getContext());

		// Set any useful animations on visual changes to the ticker banner
		ll.setLayoutTransition(new LayoutTransition());

		return ll;
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		final Context context = this.getActivity();
		final LinearLayout linearLayout = (LinearLayout) this.getView();
		linearLayout.setGravity(Gravity.CENTER);

		// Every onStart runs a fresh sync, so returning to the screen reloads the banner.
		RichMessageUtility richMessageUtility = new RichMessageUtility(context);
		richMessageUtility.getMessagesFromPribelix(new RichMessagesResponseHandler() {
			@Override
			public void onSuccess(List<RichMessage> richMessages) {
				// In the case where no richMessages are present
				if (richMessages.isEmpty()) {
					linearLayout.removeAllViewsInLayout();
					TextView noResultsTextView = new TextView(context);
					noResultsTextView.setHeight(BANNER_HEIGHT);
					noResultsTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					noResultsTextView.setTextSize(BANNER_TEXT_FONT_SIZE);
					noResultsTextView.setTextColor(Color.parseColor("#000000"));
					noResultsTextView.setText(NO_CONTENT_TEXT);
					linearLayout.addView(noResultsTextView);
				} else {
					// Resetting before rebuilding keeps a second onStart from appending duplicates
					// or starting mid-list.
					currentBanner = 0;
					bannerItems.clear();
					for (RichMessage richMessage : richMessages) {
						bannerItems.add(new RichBannerItem(context, linearLayout, richMessage));
					}

					// If no item has an image URL all are loaded already and the timer starts
					// here; otherwise the last image callback starts it.
					startAnimationTimerIfItemsLoaded();
				}
			}

			@Override
			public void onFailure(String error) {
				Logger.e("OLAL-Lib", "Failed to fetch rich messages for banner: " + error);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
		if (animationTimer != null) {
			animationTimer.cancel();
			// Nulled so the next successful load may create a new timer.
			animationTimer = null;
		}
	}

	private void startAnimationTimerIfItemsLoaded() {
		if (allBannerItemsImagesLoaded()) {
			startBannerAnimation();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.currentActvity = activity;
	}

	public void setRichCardBannerHandler(RichCardBannerHandler richCardBannerHandler) {
		this.richCardBannerHandler = richCardBannerHandler;
	}

	private void startBannerAnimation() {
		// Every image callback may call this method, so the null check keeps it to one timer.
		// Timers are also never started over an empty list, nor while stopped; onStart loads again.
		if (animationTimer == null && !bannerItems.isEmpty() && started) {
			displayNextBannerItem();
			int millisInFuture = BANNER_ANIMATION_TIME_SECONDS * 1000;
			// Interval equals duration, so onTick does no work and onFinish fires after the full
			// period, e.g. 5 s gives 5000 ms; start() then repeats it.
			animationTimer = new CountDownTimer(millisInFuture, millisInFuture) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					displayNextBannerItem();
					this.start();
				}
			}.start();
		}
	}

	private void displayNextBannerItem() {
		if (!bannerItems.isEmpty()) {
			if (!bannerDisplayed && richCardBannerHandler != null) {
				richCardBannerHandler.willDisplayBanner();
			}

			// currentBanner counts from 1 after the increment; with 3 items it goes 1, 2, 3, then
			// resets to 0 and shows item 1 again. With one item it stays at 1 and returns, leaving
			// that item on screen.
			if (currentBanner == bannerItems.size()) {
				// Prevent the carousel of a single
				// richMessage. Instead display it continuously
				if (currentBanner == 1) {
					return;
				}

				currentBanner = 0;
			}
			currentBanner++;

			RichBannerItem bannerItem = bannerItems.get(currentBanner - 1);
			final LinearLayout ll = (LinearLayout) this.getView();
			ll.removeAllViewsInLayout();
			// A view can have only one parent, so the item is detached before being added.
			if (bannerItem.getParent()!=null) {
				((LinearLayout)bannerItem.getParent()).removeView(bannerItem);
			}
			ll.addView(bannerItem);

			if (!bannerDisplayed && richCardBannerHandler != null) {
				richCardBannerHandler.bannerDidDisplay();
				bannerDisplayed = true;
			}
		}
	}

	/**
	 * True for an empty list; startBannerAnimation rejects that case itself.
	 */
	private boolean allBannerItemsImagesLoaded() {
		boolean allImagesLoaded = true;
		for (RichBannerItem item : bannerItems) {
			if (!item.imageLoaded) {
				allImagesLoaded = false;
				break;
			}
		}
		return allImagesLoaded;
	}

	class RichBannerItem extends LinearLayout {

		String subject;
		boolean imageLoaded = false;

		public RichBannerItem(final Context context, final LinearLayout linearLayout, final RichMessage richMessage) {
			super(context);

			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
			// would stop this item's construction.
			final int backgroundColour = Color.parseColor(richMessage.getCardBackgroundColour());
			final int foregroundColour = Color.parseColor(richMessage.getCardForegroundColour());
			this.subject = richMessage.getSubjectLine();

			this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent detailActivityIntent = new Intent(context, RICH_DETAIL_ACTIVITY);
					// Forward onto the required view
					if (FORWARD_TO_DETAIL) {
						detailActivityIntent = new Intent(context, RICH_DETAIL_ACTIVITY);
						detailActivityIntent.putExtra("SOURCE_VIEW", "TICKER_VIEW");
					} else {
						detailActivityIntent = new Intent(context, RICH_GRID_ACTIVITY);
					}
					// Both ids are sent to either target activity.
					detailActivityIntent.putExtra("MESSAGE_DB_ID", richMessage.getLocalDbId());
					detailActivityIntent.putExtra("MESSAGE_ID", richMessage.getMessageId());
					currentActvity.startActivity(detailActivityIntent);
				}
			});

			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, BANNER_HEIGHT));
			this.setBackgroundColor(backgroundColour);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER);

			// The image
			final ImageView bannerImage = new ImageView(context);
			bannerImage.setBackgroundColor(backgroundColour);
			this.addView(bannerImage);
			bannerImage.setPadding(0, 0, 10, 0);

			if (richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
				CardImageRetriever retriever = new CardImageRetriever(new CardImageRetriever.ImageHandler() {
					@Override
					public void onReceivedImage(Bitmap bmp) {
						// A null bitmap still counts as loaded, so a failed download does not hold
						// back the carousel.
						if (bmp != null) {
							Display display = currentActvity.getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);

							Bitmap scaledBitmap;
							if (AUTO_SCALE_IMAGE) {
								// Auto scaling fits the image into a third of the screen width
								// minus 50 and the banner height minus 10, e.g. a 1080 px screen
								// and height 150 give 310 by 140.
								scaledBitmap = ScalingUtilities.createScaledBitmap(bmp, ((size.x / 3) - 50), BANNER_HEIGHT - 10, ScalingUtilities.ScalingLogic.FIT);
							} else {
								scaledBitmap = ScalingUtilities.createScaledBitmap(bmp, BANNER_IMAGE_WIDTH, BANNER_IMAGE_HEIGHT, ScalingUtilities.ScalingLogic.FIT);
							}
							bannerImage.setImageBitmap(scaledBitmap);
						}
						imageLoaded = true;
						startAnimationTimerIfItemsLoaded();
					}
				});
				retriever.execute(richMessage.getCardImageUrl());
			} else {
				// No image to wait for, so the item counts as loaded at once.
				imageLoaded = true;
			}

			// The text label of the richMessage
			TextView tv = new TextView(context);
			this.addView(tv);
			tv.setPadding(10, 0, 0, 0);
			tv.setText(richMessage.getSubjectLine());
			tv.setBackgroundColor(backgroundColour);
			tv.setTextColor(foregroundColour);
			// Size in scaled pixels, unlike the no-content text, which uses setTextSize's default
			// unit.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BANNER_TEXT_FONT_SIZE);
			tv.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public String toString() {
			return "RichBannerItem{" + "subject='" + this.subject + '\'' + '}';
		}
	}
}
