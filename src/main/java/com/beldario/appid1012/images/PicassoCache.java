/*
 * Lazily builds one Picasso instance with an OkHttpDownloader whose disk cache limit is
 * Integer.MAX_VALUE bytes, and hands that same instance to every caller.
 */
package com.beldario.appid1012.images;

import android.content.Context;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoCache {

    private PicassoCache(Context context){
        OkHttpDownloader downloader = new OkHttpDownloader(context, Integer.MAX_VALUE);

        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(downloader);

        picassoInstance = builder.build();

    }

    private static Picasso picassoInstance = null;

    public static Picasso getPicassoInstance(Context context) {

        // The constructor runs only for its side effect of filling the static field. The context
        // from the first call is the one that is kept.
        if(picassoInstance == null) new PicassoCache(context);

        return picassoInstance;
    }

}
