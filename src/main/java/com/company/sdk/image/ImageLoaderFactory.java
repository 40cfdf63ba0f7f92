/*
 * Two static methods taking an Application; as written, the create method returns null for any
 * arguments and init has an empty body.
 */
package com.company.sdk.image;

import android.app.Application;

public class ImageLoaderFactory {

	public static IImageLoader createDefaultImageLoader(int mainThreadMessageWhat, String uniqueName, Application application){
		return null;
	}

	public static void init(Application context, int sImageMemory){

	}
	
}
