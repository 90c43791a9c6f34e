/*
 * Fragment that shows one picture, named by its argument bundle, in a LicenseImageView fitted to
 * the center, with an info icon for author, source and license. onAttach keeps the host activity
 * when it is a MapGalleryActivity and creates the color store. onCreateView reads the arguments
 * and fills the view.
 */
package com.beldario.appid1012.images;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.map_module.MapGalleryActivity;

public class GalleryFragment extends Fragment {

    LicenseImageView imageView;
    MapGalleryActivity mapGalleryActivity;
    TitleColorStore colorsManager;

    private boolean isAlong = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MapGalleryActivity) {
            this.mapGalleryActivity = (MapGalleryActivity) context;
        }

        colorsManager = new TitleColorStore(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must be set before the fragment is displayed; without a bundle the getString
        // calls fail.
        Bundle bundle = this.getArguments();
        String url = bundle.getString("pic_url"),
                author = bundle.getString("pic_author"),
                imageSource = bundle.getString("pic_name"),
                license = bundle.getString("pic_license");

        View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        imageView = (LicenseImageView) view.findViewById(R.id.gallery_fragment_image);

        imageView.setImageInfo(author, imageSource, license);
        imageView.setImageByUrl(url);
        // The value 3 selects FIT_CENTER in LicenseImageView.setImageScaleType.
        imageView.setImageScaleType(3); // fit center

        return view;
    }
}
