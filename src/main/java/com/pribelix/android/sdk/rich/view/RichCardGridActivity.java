/*
 * Fetches rich messages in the background and shows them as a grid of tappable cards, or as one
 * placeholder cell when the list comes back empty. buildCardGridView sets up the GridView from the
 * public static settings, and the response handler later installs one of two adapters. Until that
 * callback runs the grid has no adapter and shows nothing. Each card is a Button built in getView;
 * its image is filled in later by a retriever, and a tap starts the given detail activity with the
 * extras that screen reads. The statics are read when the grid is built and each time a cell is
 * bound, so a change reaches only grids built or cells bound afterwards.
 */
package com.pribelix.android.sdk.rich.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.pribelix.android.sdk.rich.RichMessagesResponseHandler;

import java.util.List;

public class RichCardGridActivity extends Activity {
	/**
	 * These extra keys must match the literal strings RichCardDetailActivity reads from its
	 * intent, so change both sides together.
	 */
	public static final String MESSAGE_DB_ID = "MESSAGE_DB_ID";
	public static final String MESSAGE_ID = "MESSAGE_ID";
	public static final String SOURCE_VIEW = "SOURCE_VIEW";
	
	/**
	 * When true, card and image sizes come from the screen width and GRID_COLUMNS; when false, the
	 * fixed CARD_* sizes below are used.
	 */
	static public boolean AUTO_LAYOUT_GRID = true;
	static public String GRID_BACKGROUND_COLOUR = "#FFFFFF";
	static public String NO_CONTENT_TEXT = "No promotions at this time.";
	static public int GRID_COLUMNS = 2;
	static public int CARD_VERTICAL_SPACING = 5;
	static public int CARD_HORIZONTAL_SPACING = 5;
	static public int CARD_TEXT_FONT_SIZE = 20;
	static public int CARD_WIDTH = 250;
	static public int CARD_HEIGHT = 250;
	static public int CARD_IMAGE_WIDTH = 200;
	static public int CARD_IMAGE_HEIGHT = 100;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Build the grid view
        GridView gridView = buildCardGridView(this, RichCardDetailActivity.class);

        // Display the grid view
		setContentView(gridView);
    }
    
    /**
     * detailActivity is the class started when a card is tapped; onCreate passes
     * RichCardDetailActivity. If the fetch fails, the grid stays empty and only a log line records
     * it.
     */
    public GridView buildCardGridView(final Context context, final Class detailActivity) {
		final GridView gridView = new GridView(context);

		gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		
		gridView.setBackgroundColor(Color.parseColor(GRID_BACKGROUND_COLOUR));
		gridView.setNumColumns(GRID_COLUMNS);
		gridView.setVerticalSpacing(CARD_VERTICAL_SPACING);
		gridView.setHorizontalSpacing(CARD_HORIZONTAL_SPACING);
		gridView.setGravity(Gravity.CENTER);
				
		final RichMessageUtility richMessageUtility = new RichMessageUtility(context);
		richMessageUtility.getMessagesFromPribelix(new RichMessagesResponseHandler() {
			@Override
			public void onSuccess(List<RichMessage> messages) {
				// Show a placeholder when there are no messages, otherwise the cards
				if(messages.isEmpty()) {
					NoContentAdapter noContentAdapter = new NoContentAdapter(context);
					gridView.setAdapter(noContentAdapter);
				} else {
					CardGridAdapter cardGridAdapter = new CardGridAdapter(messages, context, detailActivity);
					gridView.setAdapter(cardGridAdapter);
				}
			}

			@Override
			public void onFailure(String message) {
				Logger.e("OLAL-Lib", "Failed to get messages for rich grid view: " + message);
			}
		});

    	return gridView;
    }
    
    class CardGridAdapter extends BaseAdapter {
    	private Context context;
    	private List<RichMessage> messages;
    	private Class detailActivity;
	    
		public CardGridAdapter(List<RichMessage> messages, Context c, Class detailActivity) {
			this.messages = messages;
			this.context = c;
			this.detailActivity = detailActivity;
		}
	
		@Override
		public int getCount() {
			return messages.size();
		}
	
		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so item ids cannot tell cards apart.
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused: each bind builds a new Button and starts a new image
			// retrieval, even for a card that was shown before.
			final RichMessage richMessage = messages.get(position);
			
			String labelText = richMessage.getSubjectLine();
			
			// Build the card as a button - easy to display image and text and respond to clicks
			Button imageButton = new Button(RichCardGridActivity.this.getApplicationContext());
			
			int bgColour = Color.parseColor(richMessage.getCardBackgroundColour());
			// The view id is the message id, so two messages with the same id give two views with
			// the same id.
			imageButton.setId(richMessage.getMessageId());
			imageButton.setBackgroundColor(bgColour);
			imageButton.setTextColor(Color.parseColor(richMessage.getCardForegroundColour()));
			imageButton.setText(labelText);
			imageButton.setTextSize(CARD_TEXT_FONT_SIZE);
			
	        Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			// Width is one column's share of the screen minus 10, and height is 20 less than that.
			// For example, on a 1080-pixel-wide screen with 2 columns this gives 1080/2 - 10 = 530
			// wide and 510 high. The AUTO_LAYOUT_GRID branch uses these values both here and in
			// the image callback.
			final int width = (size.x / GRID_COLUMNS) - 10;
			final int height = width - 20;
			
			// The button dimensions - ensure they'll display on the screen
			AbsListView.LayoutParams layoutParams;
			
			if(AUTO_LAYOUT_GRID) {
				layoutParams = new AbsListView.LayoutParams(width, height);
			} else {
				layoutParams = new AbsListView.LayoutParams(CARD_WIDTH, CARD_HEIGHT);				
			}
			
			imageButton.setLayoutParams(layoutParams);
						
			GradientDrawable gdDefault = new GradientDrawable();
			
			// Create a border as a nice separator between cards
			String borderColour = addAlpha(richMessage.getCardForegroundColour());
			
			gdDefault.setColor(bgColour);
			gdDefault.setCornerRadius(10);
			// The border is the foreground colour at half alpha (see addAlpha), so it shows on the
			// card background while staying softer than the text.
			gdDefault.setStroke(2, Color.parseColor(borderColour));
			
			imageButton.setBackground(gdDefault);
			
			// Get the card image if there is one
			if(richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
		    	// Get the image for use in the view button
	    		CardImageRetriever imageRetriever = new CardImageRetriever(new CardImageRetriever.ImageHandler() {
		    		@Override
					public void onReceivedImage(Bitmap bitmap) {
						// If the retriever yields no bitmap, the card stays text only with no
						// placeholder image.
						if(bitmap != null) {
							Bitmap scaledBitmap = null;
							
							// Attempt to create a scaled bitmap - use a fixed size if necessary
							if(AUTO_LAYOUT_GRID) {
								// The image fits within 20 pixels less than the card width and
								// half the card height; for the 530 by 510 card above, that is 510
								// by 255.
								scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, width - 20, (height/2), ScalingUtilities.ScalingLogic.FIT);
							} else {
								scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, CARD_IMAGE_WIDTH, CARD_IMAGE_HEIGHT, ScalingUtilities.ScalingLogic.FIT);
							}
							
							// The drawable is set as the top compound drawable, so the image sits
							// above the subject text inside the same button.
							Drawable image = new BitmapDrawable(imageButton.getResources(), scaledBitmap);
							
							// Set the scaled image on the image in the layout
							imageButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
						}
					}
	    		});
				
				// Do the retrieval
				imageRetriever.execute(richMessage.getCardImageUrl());
			}
			
			imageButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Open the detail activity and display the selected text
					Intent detailIntent = new Intent(context, detailActivity);
					// The detail screen loads the message by this local database id. MESSAGE_ID
					// and SOURCE_VIEW are also sent, and the source is reported with the read
					// event.
					detailIntent.putExtra(MESSAGE_DB_ID, richMessage.getLocalDbId());
					detailIntent.putExtra(MESSAGE_ID, richMessage.getMessageId());
					detailIntent.putExtra(SOURCE_VIEW, "GRID_VIEW");
					
					// Start the detail activity
					startActivity(detailIntent);
				}
			});
			
			return imageButton;
		}
		
		// Prefix the colour with a 50% alpha value. Any colour parseColor takes (a name, or
		// #AARRGGBB, whose alpha is dropped) is written as #80RRGGBB.
		private String addAlpha(String currentCode) {
			// For example, "#FF3366" parses to 0xFFFF3366; masking gives 0xFF3366, which formats
			// as "#80FF3366".
			return String.format("#80%06X", Color.parseColor(currentCode) & 0xFFFFFF);
	    }
	}
    
    class NoContentAdapter extends BaseAdapter {
    	private Context context;
    	    
		public NoContentAdapter(Context c) {
			this.context = c;
		}
	
		@Override
		public int getCount() {
			// The count is always 1, so the grid has exactly one cell to hold the placeholder
			// text; getItem returns null because no message backs it.
			return 1;
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		// The placeholder always uses fixed white-on-black colours and ignores
    		// GRID_BACKGROUND_COLOUR, though it shares the card font size.
    		TextView textView = new TextView(context);

    		textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
    		textView.setTextSize(CARD_TEXT_FONT_SIZE);
    		textView.setTextColor(Color.parseColor("#000000"));
    		textView.setText(NO_CONTENT_TEXT);
    		
			return textView;
		}
	}
}
