package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;

/**
 * Scales card images to the space a view gives them.
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		/* The whole image fits in the box, keeping its aspect ratio */
		FIT
	}

	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		int width = dstWidth;
		int height = dstHeight;
		float srcAspect = (float) unscaledBitmap.getWidth() / unscaledBitmap.getHeight();
		if (srcAspect > (float) dstWidth / dstHeight) {
			height = Math.max(1, Math.round(dstWidth / srcAspect));
		} else {
			width = Math.max(1, Math.round(dstHeight * srcAspect));
		}
		return Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
	}
}
