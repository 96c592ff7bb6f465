/*
 * Turns image ids and server types into Android images. Saved images are read from the app's
 * private files as "image_<id>.png", and server types pick a bundled drawable; a missing file,
 * undecodable data or a type without an icon all give null.
 */
package com.zalvalor.talisman.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.network.enums.ServerType;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageLoader {

	public static Bitmap loadBitmap(Context context, int imageId) {
		Bitmap bitmap = null;
		// A missing file raises an IOException from openFileInput, which is caught so the method
		// returns null.
		try (FileInputStream fis = context.openFileInput("image_" + imageId + ".png")) {
			// decodeStream itself returns null when the bytes are not a decodable image.
			bitmap = BitmapFactory.decodeStream(fis);
		}
		catch (IOException e) {
		}
		return bitmap;
	}

	public static Drawable loadDrawable(Context context, int imageId) {
		Bitmap bitmap = loadBitmap(context, imageId);
		// Wraps the bitmap with the context's resources so it is scaled for the screen density.
		if (bitmap != null) {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		return null;
	}

	public static Drawable serverTypeDrawable(Context context, int serverType) {
		Resources res = context.getResources();
		if( serverType == ServerType.ServerUnknown.getValue() ) {
			return null;
		}
		else if( serverType == ServerType.ServerIMAlign.getValue() ) {
			return res.getDrawable(R.drawable.imalign_project);
		}
		else if( serverType == ServerType.ServerIMInspect.getValue() ) {
			// The inspect and inspect-probing types deliberately share one icon.
			return res.getDrawable(R.drawable.iminspect_project);
		}
		else if( serverType == ServerType.ServerIMInspectProbing.getValue() ) {
			return res.getDrawable(R.drawable.iminspect_project);
		}
		else if( serverType == ServerType.ServerIMEdit.getValue() ) {
			return null;
		}
		else if( serverType == ServerType.ServerIMSurvey.getValue() ) {
			return res.getDrawable(R.drawable.imsurvey_project);
		}
		
		// Types with no icon (unknown, edit) and any value not listed above fall through to null.
		return null;
	}
}
