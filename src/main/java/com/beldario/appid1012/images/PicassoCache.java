package com.beldario.appid1012.images;

import android.content.Context;

import com.b.b.aa;
import com.b.b.y;
import com.b.b.z;

public class PicassoCache {

    private PicassoCache(Context context){
        // Cache size is Integer.MAX_VALUE, so it is effectively unbounded.
        y cache = new y(context, Integer.MAX_VALUE);

        aa builder = new aa(context);
        builder.a(cache);

        z instance = builder.a();

        picassoInstance = instance;

    }

    private static z picassoInstance = null;

    public static z getPicassoInstance(Context context) {

        // Not synchronized; the constructor stores the instance itself, and the context passed on
        // the first call is the one retained.
        if(picassoInstance == null) new PicassoCache(context);

        return picassoInstance;
    }

}
