package com.pribelix.android.sdk.rich.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;

import java.nio.charset.StandardCharsets;

/**
 * Shows one rich message as a full-screen card: image, subject line and action button in the top
 * half, the message HTML in the bottom half.
 */
public class RichCardDetailActivity extends Activity {
	
	/**
	 * These public statics are read each time a card is built or an image arrives, so changing
	 * them affects only cards built or images received afterwards.
	 */
	static public boolean AUTO_SCALE_IMAGE = true;
	static public int CARD_SUBJECT_FONT_SIZE = 21;
	static public int CARD_IMAGE_WIDTH = 400;
	static public int CARD_IMAGE_HEIGHT = 280;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        // The extra keys must match the constants in RichCardGridActivity; -1 is used when an
        // extra is absent.
        int messageDbId = intent.getIntExtra("MESSAGE_DB_ID",-1);
        int messageId = intent.getIntExtra("MESSAGE_ID",-1);
        String sourceView = intent.getStringExtra("SOURCE_VIEW");

        // Find the message
        RichMessageUtility richMessageUtility = new RichMessageUtility(this);
        RichMessage richMessage = richMessageUtility.getMessageForDisplay(messageDbId);
        
        // When no message is found, no content view is set and the message is not marked opened,
        // so the activity shows an empty window.
        if(richMessage != null) {
        	// Mark the message as opened for reporting
        	richMessageUtility.openMessage(richMessage);
        	
        	// Log that the detail has been opened
        	OlAndroidLibrary.getInstance(this).registerAppEvent("Read Detail From Source", sourceView);
        	
        	// Create the detail layout
        	LinearLayout gridDetailView = this.buildGridCardView(this, richMessage);
        	
        	// Display the detail view
    		setContentView(gridDetailView);
        }
    }
    
    /**
     * Returns the card wrapper; a null message gives an empty wrapper with no children.
     */
    public LinearLayout buildGridCardView(Context context, RichMessage richMessage) {
    	// The wrapper for the whole card view and it's children
    	LinearLayout cardViewWrapper = new LinearLayout(context);
		
    	cardViewWrapper.setOrientation(LinearLayout.VERTICAL);
    	
    	// The card view takes up the full screen
		cardViewWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		if(richMessage != null) {
			// Color.parseColor throws IllegalArgumentException on an unparseable colour string,
			// which would abort building the card.
			int bgColor = Color.parseColor(richMessage.getCardBackgroundColour());
			int fgColor = Color.parseColor(richMessage.getCardForegroundColour());
		
			// ---------------
			// First section - image and subject line
			// ---------------
			// Wrapper for the image and text
			LinearLayout imageAndTopTextWrapper = new LinearLayout(context);
			
			// Add to the wrapper
			cardViewWrapper.addView(imageAndTopTextWrapper);
			// Both this section and the HTML section use MATCH_PARENT with weight 1, so they split
			// the screen height equally.
			imageAndTopTextWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1.0));
			imageAndTopTextWrapper.setPadding(10, 10, 10, 10);
			imageAndTopTextWrapper.setOrientation(LinearLayout.VERTICAL);
			imageAndTopTextWrapper.setGravity(Gravity.CENTER);
			imageAndTopTextWrapper.setBackgroundColor(bgColor);
			
			RelativeLayout imageTopTextWrapper = new RelativeLayout(context);
			
			// Add to the top text wrapper
			imageAndTopTextWrapper.addView(imageTopTextWrapper);
			imageTopTextWrapper.setGravity(Gravity.CENTER);
			
			// Set the background colour
			imageTopTextWrapper.setBackgroundColor(bgColor);
		
			imageTopTextWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			// ---------------
			// Second row - content
			// ---------------
			// Wrapper for the html
			LinearLayout htmlTextWrapper = new LinearLayout(context);
			
			cardViewWrapper.addView(htmlTextWrapper);			
			
			htmlTextWrapper.setOrientation(LinearLayout.VERTICAL);
			htmlTextWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1.0));
			
			// Create the image area
			ImageView image = new ImageView(context);
			// The fixed id lets the subject text be placed BELOW the image in the RelativeLayout;
			// it only has to be unique within this card.
			image.setId(88989);
			
			// Fill in the details of the layout and add it to the parent
    		LayoutParams cardImageLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		cardImageLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		cardImageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		
    		imageTopTextWrapper.addView(image, cardImageLayout);
    		
    		// Add the options to the image
    		image.setLayoutParams(cardImageLayout);
    		
    		image.setBackgroundColor(bgColor);
			
			// Card image shown above the subject line
			if(richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
				// Get the image for use in the view
	    		CardImageRetriever imageRetriever = new CardImageRetriever(new CardImageRetriever.ImageHandler() {
		    		@Override
					public void onReceivedImage(Bitmap bitmap) {
						if(bitmap != null) {
							// Runs when the retrieval completes, so the image appears after the
							// rest of the card is already shown.
							Display display = getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							
							Bitmap scaledBitmap = null;
							
							// Attempt to create a scaled bitmap - use a fixed size if necessary
							if(AUTO_SCALE_IMAGE) {
								// The image fits within the screen width minus 50 and a third of
								// the height minus 50; a 1080x1920 screen gives a 1030x590 box.
								scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, size.x - 50, (size.y/3) - 50, ScalingUtilities.ScalingLogic.FIT);
							} else {
								scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, CARD_IMAGE_WIDTH, CARD_IMAGE_HEIGHT, ScalingUtilities.ScalingLogic.FIT);
							}
			
							// Set the scaled image on the image in the layout
							image.setImageBitmap(scaledBitmap);
						}
					}
	    		});
				
				// Do the retrieval
				imageRetriever.execute(richMessage.getCardImageUrl());
			}
			
    		// Create the top text area
			TextView topText = new TextView(context);
			
    		imageTopTextWrapper.addView(topText);

    		// Fill in the details of the layout and add it to the parent
    		LayoutParams topTextLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		// Depends on the image id set above; without it the text would overlap the image at
    		// the top.
    		topTextLayout.addRule(RelativeLayout.BELOW, image.getId());
    		topTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		
    		topText.setLayoutParams(topTextLayout);

    		topText.setGravity(Gravity.CENTER);
    		
			topText.setText(richMessage.getSubjectLine());

			topText.setBackgroundColor(bgColor);
			topText.setTextColor(fgColor);			
			topText.setTextSize(TypedValue.COMPLEX_UNIT_SP, CARD_SUBJECT_FONT_SIZE);
			topText.setTypeface(null, Typeface.BOLD);
			
			// Create the action button
			Button actionButton = new Button(context);

			imageTopTextWrapper.addView(actionButton);
			
    		// Fill in the details of the layout and add it to the parent
    		LayoutParams buttonLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		// The button spans the full width and sits at the bottom of the top section, below the
    		// image and subject.
    		buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		buttonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		
    		actionButton.setLayoutParams(buttonLayout);
    		
			actionButton.setBackgroundColor(bgColor);
			actionButton.setTextColor(fgColor);
    		
    		actionButton.setText(richMessage.getCtaButtonText());

    		GradientDrawable gdDefault = new GradientDrawable();

    		gdDefault.setColor(bgColor);
    		// GradientDrawable takes these values in pixels, so the radius and border look thinner
    		// on denser screens.
    		gdDefault.setCornerRadius(10);
    		gdDefault.setStroke(2, fgColor);
    		
    		// Replaces the plain colour background set above with a rounded, bordered one in the
    		// same colour.
    		actionButton.setBackground(gdDefault);
			
			// Set up an action for the action button
			actionButton.setOnClickListener(new View.OnClickListener() {
				// Records the click with the message's phash before handing the CTA URL to
				// whichever app handles ACTION_VIEW; if none can, startActivity throws
				// ActivityNotFoundException.
				@Override
				public void onClick(View v) {
					// Register the event with Pribelix
					OlAndroidLibrary.getInstance(context).registerAppEvent("Button Click", "Card Action Button Clicked", richMessage.getPhash());
					
					// Create the intent to open the url
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(richMessage.getCtaButtonUrl()));
					
					// Start the intent
					startActivity(browserIntent);					
				}
			});

			// Create the html view
			WebView htmlView = new WebView(context);
			
			// Add to the html wrapper
			htmlTextWrapper.addView(htmlView);
    		
			// Fill in the details of the layout
			htmlView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			// Need to turn on JavaScript if it's needed in HTML markup
			htmlView.getSettings().setJavaScriptEnabled(true);
			
			// Load the message HTML into the web view; base64, as other data would be read as
			// URL-encoded, so a '#' or '%' or non-ASCII text would cut or garble it, with the
			// charset of its bytes
			htmlView.loadData(Base64.encodeToString(richMessage.getContentHtml().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
		}
		
		return cardViewWrapper;
    }
}
