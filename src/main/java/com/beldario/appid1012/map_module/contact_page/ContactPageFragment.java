/*
 * Shows the detail page of one map point inside a pager that belongs to ContactPageActivity.
 * onAttach casts the host to that activity and reads the page position. onCreateView then reads
 * the record at sortedData[position] and fills in the title, type, address, distance, coordinates,
 * author, contact rows, description and license. It also wires the show-on-map, share and favorite
 * buttons and sizes the header image. loadMyView runs later: it writes rating counts from the
 * activity's JSON object into the markers table and fills the picture arrays that the header image
 * hands to the gallery when clicked. It depends on view and licenseImageView, which only exist
 * once onCreateView has run.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.promo.AdManager;
import com.beldario.appid1012.promo.NativeAdsHelper;
import com.beldario.appid1012.promo.PromoPlacement;
import com.beldario.appid1012.database.MarkersLicense;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.images.LicenseImageView;
import com.beldario.appid1012.map_module.AddUserPointActivity;
import com.beldario.appid1012.map_module.FavoriteHelper;
import com.beldario.appid1012.map_module.MapHelper;
import com.beldario.appid1012.map_module.MapGalleryActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The annotation only quiets lint about newer APIs; onOptionsItemSelected still checks the SDK
 * level itself at run time.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactPageFragment extends Fragment {

    final String LOG_TAG = "ContactPageFragment";

    // Store instance variables
    int position;
    /**
     * Set in onAttach. Nearly every method reads sortedData, object, currentLocation or
     * mainDbFileName through it, so none of them can run before attach.
     */
    ContactPageActivity contactPageActivity;
    MyPreferencesManager myPreferencesManager;

    LicenseImageView licenseImageView;
    /**
     * Stays null until loadMyView parses a non-empty gallery. All five arrays share one length,
     * and index i in each describes the same picture.
     */
    String[] picsUrls = null; // нужен для передачи на страницу полного размера
    String[] picsAuthors = null; // нужен для передачи на страницу полного размера
    String[] picsLicenses = null; // нужен для передачи на страницу полного размера
    /**
     * Filled from each picture's "picLink" value, not from a field called name.
     */
    String[] picsNames; // нужен для передачи на страницу полного размера
    String[] picsAuthorsLinks = null; // нужен для передачи на страницу полного размера

    /**
     * Taken from the record's "server_id". It is used as the label of the "open page" event and to
     * look up the point type text.
     */
    String serverId;
    TextView pointTypeTv;

    TextView descriptionAuthor;
    TextView descriptionLicense;
    TextView authorTextView;

    TextView distanceTextView;
    View view;

    /**
     * Read once from TitleColorStore in onCreateView. Only the distance text is tinted with it.
     */
    int mainColor;

    TextView coordinatesTextView;

    int userRate = 0;
    ImageView showOnMap;
    ImageView share;
    ImageView favorite;
    /**
     * Created only when AdManager allows ads, so it stays null for users who are not shown ads.
     */
    NativeAdsHelper nativeAdsHelper;

    Logger log = Helper.getMyLog(ContactPageFragment.class.getName());

    int plusInt = 0;
    int minusInt = 0;

    LinearLayout descriptionContainer;
    TextView descriptionText;

    LinearLayout contactContainer;
    TextView telephoneTitle;
    TextView telephoneData;
    TextView emailTitle;
    TextView emailData;
    TextView siteTitle;
    TextView siteData;
    TextView openingHoursData;
    TextView openingHoursTitle;
    TextView title;
    TextView address;
    LinearLayout addressBorder;

    // returns 0.0 when input is not correct
    final double getLatitudeFromString(String latitude) {
        // Double.parseDouble rejects a comma decimal, so "12,5" falls back to 0.0 here. The marker
        // is then treated as lying on latitude 0 when its distance is measured.
        double latitudeDouble = 0.0;
        if (latitude != null && !latitude.isEmpty()) {
            try {
                latitudeDouble = Double.parseDouble(latitude);
            } catch (NumberFormatException ex) {

            }
        }
        return latitudeDouble;
    }

    // returns 0.0 when input is not correct
    final double getLongitudeFromString(String longitude) {
        // Same logic as the latitude helper. A null, empty or unparsable value such as "abc" gives
        // 0.0 instead of throwing.
        double longitudeDouble = 0.0;
        if (longitude != null && !longitude.isEmpty()) {
            try {
                longitudeDouble = Double.parseDouble(longitude);
            } catch (NumberFormatException ex) {

            }
        }
        return longitudeDouble;
    }


    /**
     * picsResults is only checked for null and its content is never read. The data parsed below
     * comes from contactPageActivity.object, which must already hold the downloaded JSON.
     */
    public void loadMyView(Object picsResults) { // метод вызывается после закгрузки данных масимамильного размера
        log.info("Download pics for object finished");
        if (picsResults == null) {
            return;
        }
        // view is null until onCreateView has run. Going on without it would reach
        // licenseImageView while it is still unset.
        if (view == null) {
            return;
        }
        // The object must be a JSON object whose "gallery" is an array or missing; any other type
        // throws ClassCastException on these casts.
        JSONObject object = (JSONObject) contactPageActivity.object;
        // _____________________ парсинг полученной json
        JSONArray galleryArray = (JSONArray) object.get("gallery");

        // Ratings are cached locally only when the activity's data version is above 1. Older
        // versions skip straight to the gallery.
        if (contactPageActivity.currentVersion > 1) {
            Object ratingPlusJson = object.get("rating_plus");
            Object ratingMinusJson = object.get("rating_minus");
            Object pointIdJson = object.get("id");

            // A new table helper is opened on each call and closed after the block, whether or not
            // an update ran.
            MarkersTable markersTable = new MarkersTable(contactPageActivity, contactPageActivity.mainDbFileName);
            ContentValues contentValues = new ContentValues();

            if (ratingPlusJson != null && !ratingPlusJson.toString().equals("")) {
                contentValues.put("ratingPlus", ratingPlusJson.toString());
            }

            if (ratingMinusJson != null && !ratingMinusJson.toString().equals("")) {
                contentValues.put("ratingMinus", ratingMinusJson.toString());
            }

            if (pointIdJson != null && !pointIdJson.toString().equals("")) {
                // The update needs both a point id and at least one rating. For example, id 42
                // with rating_plus 7 and no rating_minus sets only ratingPlus="7" on rows where
                // server_id is "42".
                if (contentValues.size() > 0) {
                    markersTable.update(contentValues, "server_id=?", new String[]{pointIdJson.toString()});
                }
            }

            markersTable.closeDatabase();
        }

        // With no gallery, or an empty one, the method ends here. The header keeps its layout
        // default and no click listener is set, so the gallery cannot be opened from this page.
        if (galleryArray == null) {
            return;
        }
        if (galleryArray.size() <= 0) {
            return;
        }

        // The arrays are rebuilt on every call. The click listener reads the fields when clicked,
        // so it always sees the latest arrays.
        picsUrls = new String[galleryArray.size()];
        picsAuthors = new String[galleryArray.size()];
        picsLicenses = new String[galleryArray.size()];
        picsNames = new String[galleryArray.size()];
        picsAuthorsLinks = new String[galleryArray.size()];
        for (int i = 0; i < galleryArray.size(); ++i) {
            JSONObject picture = (JSONObject) galleryArray.get(i);
            // A null entry ends the method early. The arrays are then filled only up to that
            // index, and the header image and listener are left unset.
            if (picture == null)
                return;

            // A missing field becomes "" rather than null, so every parsed picture puts a non-null
            // string into each array.
            Object pictureUrl = picture.get("picture_url");
            if (pictureUrl != null) {
                picsUrls[i] = pictureUrl.toString();
            } else {
                picsUrls[i] = "";
            }

            Object pictureAuthor = picture.get("author");
            if (pictureAuthor != null) {
                picsAuthors[i] = pictureAuthor.toString();
            } else {
                picsAuthors[i] = "";
            }

            Object pictureLicense = picture.get("pictureLicense");
            if (pictureLicense != null) {
                picsLicenses[i] = pictureLicense.toString();
            } else {
                picsLicenses[i] = "";
            }

            Object authorLink = picture.get("authorLink");
            if (authorLink != null) {
                picsAuthorsLinks[i] = authorLink.toString();
            } else {
                picsAuthorsLinks[i] = "";
            }

            Object picLink = picture.get("picLink");
            if (picLink != null) {
                picsNames[i] = picLink.toString();
            } else {
                picsNames[i] = "";
            }
        } // __________ конец парсинга json и заполнения массивов

        // now we need to fill imageview
        if (picsUrls[0] != null && !picsUrls[0].equals("")) {
            licenseImageView.setImageByUrl(picsUrls[0]);
        }
        // The first picture stands for the whole gallery. Its author link, picLink and license
        // form the caption even when its URL was empty and no image was loaded.
        licenseImageView.setImageInfo(picsAuthorsLinks[0], picsNames[0], picsLicenses[0]);
        licenseImageView.setImageScaleType(0);
        // The count is passed as text, for example "3" for a three-picture gallery.
        licenseImageView.setPhotoAmount("" + galleryArray.size());
        licenseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only URLs, authors, names and licenses go to the gallery; the author links stay
                // on this page.
                Intent photoActivityIntent = new Intent(contactPageActivity, MapGalleryActivity.class);
                photoActivityIntent.putExtra("pics_urls", picsUrls);
                photoActivityIntent.putExtra("pics_authors", picsAuthors);
                photoActivityIntent.putExtra("pics_names", picsNames);
                photoActivityIntent.putExtra("pics_licenses", picsLicenses);
                contactPageActivity.startActivity(photoActivityIntent);
            }
        });

    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. The page
     * index comes from the arguments instead.
     */
    public ContactPageFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast accepts only ContactPageActivity or a subclass such as
        // FavoriteContactPageActivity. Any other host throws ClassCastException here.
        contactPageActivity = (ContactPageActivity) context;

        // Without arguments the fragment shows record 0. getInt also returns 0 when the "position"
        // key is absent.
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt("position");
        } else {
            position = 0;
        }

    }

    /**
     * Adds no items of its own. It runs because setHasOptionsMenu(true) is called at the end of
     * onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false so that the container adds the view itself. The view is also
        // stored in a field because loadMyView checks it.
        view = inflater.inflate(R.layout.contact_page_fragment, container, false);
        // Created here rather than in onAttach. The show-on-map listener reads it on every click.
        myPreferencesManager = new MyPreferencesManager(contactPageActivity);

        address = (TextView) view.findViewById(R.id.contact_page_address);
        title = (TextView) view.findViewById(R.id.contact_page_title);
        addressBorder = (LinearLayout) view.findViewById(R.id.contact_page_address_layout);

        // Must come after title is looked up, because refreshText writes into it.
        refreshText();

        // The same record is read again later through sortedData[position].item; both refer to
        // this page's data.
        HashMap<String, String> map = contactPageActivity.sortedData[position].item;

        TitleColorStore titleColorStore = new TitleColorStore(contactPageActivity);
        mainColor = titleColorStore.getTitleColor();

        serverId = map.get("server_id");

        LinearLayout fragmentAdsLayout = (LinearLayout) view.findViewById(R.id.contact_page_fragment_ads);
        // When ads are off the ads layout is set to GONE, so it takes no space on the page.
        boolean shouldShowAds = new AdManager().shouldShowAds(contactPageActivity, myPreferencesManager);
        if (shouldShowAds) {
            nativeAdsHelper = new NativeAdsHelper(contactPageActivity);
            nativeAdsHelper.showAds(fragmentAdsLayout, PromoPlacement.DETAIL_PAGE);
            fragmentAdsLayout.setVisibility(View.VISIBLE);
        } else {
            fragmentAdsLayout.setVisibility(View.GONE);
        }

        Settings settings = new Settings();
        String appId = settings.getAppId(contactPageActivity);
        contactPageActivity.sendEvent("open page", appId, serverId); // log event

        // settins items data of page
        pointTypeTv = (TextView) view.findViewById(R.id.contact_page_type);
        pointTypeTv.setText(new MapHelper().getPointTypeByServerId(contactPageActivity, serverId));

        // The title comes from the pager's current item, not from position. A page built while
        // another page is current therefore sets the current page's name.
        contactPageActivity.setActionBarTitle(contactPageActivity.sortedData[contactPageActivity.mPager.getCurrentItem()].item.get("name"));
        // settins items data of page
        Object addressObject = contactPageActivity.sortedData[position].item.get("address");
        // Whitespace-only addresses count as empty and hide the whole address row.
        if (addressObject != null && !addressObject.toString().trim().equals("")) {
            addressBorder.setVisibility(View.VISIBLE);
            address.setText(addressObject.toString());
        } else {
            addressBorder.setVisibility(View.GONE);
        }

        distanceTextView = (TextView) view.findViewById(R.id.contact_page_location);
        String latitudeString = contactPageActivity.sortedData[position].item.get("latitude");
        String longitudeString = contactPageActivity.sortedData[position].item.get("longitude");
        // Without a known current location the distance text is left as the layout defines it.
        if (contactPageActivity.currentLocation != null) {
            double latitude = getLatitudeFromString(latitudeString);
            double longitude = getLongitudeFromString(longitudeString);

            Location markerLocation = new Location("network");
            markerLocation.setLatitude(latitude);
            markerLocation.setLongitude(longitude);
            // distanceTo gives metres, and the division turns them into kilometres. For example,
            // 5000 m becomes 5.0.
            float currentDistance = contactPageActivity.currentLocation.distanceTo(markerLocation) / 1000;
            // Only US and UK locales get miles. In that case 5.0 km / 1.609344 ≈ 3.11 and the text
            // reads "3.11" plus the miles string; elsewhere it reads "5.00" plus the kilometres
            // string. String.format uses the default locale, so the decimal mark can be a comma.
            if (!Locale.getDefault().getCountry().equals("US") && !Locale.getDefault().getCountry().equals("GB")) {
                distanceTextView.setText(String.format("%.2f", currentDistance) + " " + contactPageActivity.getString(R.string.default_kilometers));
             } else {
                float distanceInMiles = (float)(currentDistance / 1.609344);
                distanceTextView.setText(String.format("%.2f", distanceInMiles) + " " + contactPageActivity.getString(R.string.default_mills));
             }
            distanceTextView.setTextColor(mainColor);

        }
        coordinatesTextView = (TextView) view.findViewById(R.id.contact_page_coordinates);
        // Shows the stored strings, not the parsed doubles, so an unparsable value appears exactly
        // as stored.
        coordinatesTextView.setText(latitudeString + ", " + longitudeString);

        authorTextView = (TextView) view.findViewById(R.id.contact_page_author);
        authorTextView.setMovementMethod(LinkMovementMethod.getInstance());
        Object requestedAuthor = contactPageActivity.sortedData[position].item.get("author");
        // A null author or "openstreetmap.org" leaves the view untouched. "Foursquare" is hidden
        // but its text is still set. Any other author is shown, and LinkMovementMethod makes links
        // in it clickable.
        if (requestedAuthor != null && !requestedAuthor.toString().equals("openstreetmap.org")) {
            if (requestedAuthor.toString().equals("Foursquare")) {
                authorTextView.setVisibility(View.GONE);
            } else {
                authorTextView.setVisibility(View.VISIBLE);
            }
            authorTextView.setText(requestedAuthor.toString());
        }

        Object galleryAuthor = map.get("gallery_author");
        if (galleryAuthor != null) {

        }

        showOnMap = (ImageView) view.findViewById(R.id.contact_page_fragment_show_on_map);
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPageActivity.sendEvent("contact page", "routing", "show on map press");

                Intent contactPageIntent = new Intent(contactPageActivity, SimpleOnlineMapActivity.class);

                // The offline map activity is chosen only when there is no internet and
                // offline_map_access is 1. Otherwise the online one opens.
                int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
                boolean isInternetAvailable = new Helper(contactPageActivity).isInternetAvailable();
                if (!isInternetAvailable && offlineMapAccess == 1) {
                    contactPageIntent = new Intent(contactPageActivity, SimpleOfflineMapActivity.class);
                }

                contactPageIntent.putExtra("server_id", contactPageActivity.sortedData[position].item.get("server_id"));
                contactPageIntent.putExtra("url", contactPageActivity.sortedData[position].item.get("map_id"));
                contactPageIntent.putExtra("user_point", contactPageActivity.sortedData[position].item.get("user_point"));
                // Coordinates go through the 0.0-fallback helpers, so a bad value centres the map
                // at 0.
                double latitude = getLatitudeFromString(contactPageActivity.sortedData[position].item.get("latitude"));
                double longitude = getLongitudeFromString(contactPageActivity.sortedData[position].item.get("longitude"));
                contactPageIntent.putExtra("latitude", latitude);
                contactPageIntent.putExtra("longitude", longitude);
                contactPageIntent.putExtra("name", contactPageActivity.sortedData[position].item.get("name"));

                // map_trigger is decided apart from the activity choice. It is "offline_map"
                // whenever offline access is 1 or is_offline_map_paid is "0", even if the online
                // activity was started.
                offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
                String isOfflineMapPaidString = myPreferencesManager.loadStringPreferences("is_offline_map_paid");
                if (offlineMapAccess == 1 || isOfflineMapPaidString.equals("0")) {
                    contactPageIntent.putExtra("map_trigger", "offline_map");
                } else {
                    contactPageIntent.putExtra("map_trigger", "online_map");
                }

                contactPageIntent.putExtra("is_need_map_center", true);
                contactPageIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(contactPageIntent);
            }
        });

        share = (ImageView) view.findViewById(R.id.contact_page_fragment_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPageActivity.sendEvent("contact page", "share press", "share press");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // The shared text has the form name (latitude, longitude) built from the stored
                // strings, for example "Cafe (10.5, 20.25)".
                sharingIntent.putExtra(Intent.EXTRA_TEXT, contactPageActivity.sortedData[position].item.get("name") + " (" + contactPageActivity.sortedData[position].item.get("latitude") + ", " + contactPageActivity.sortedData[position].item.get("longitude") + ")");
                sharingIntent.setType("text/plain");
                contactPageActivity.startActivity(sharingIntent);
            }
        });

        favorite = (ImageView) view.findViewById(R.id.contact_page_fragment_favorite);

        FavoriteHelper favoriteHelper = new FavoriteHelper(contactPageActivity);
        // checkMarker gets only the server id and the icon; the listener gets the whole record so
        // it can save it.
        favoriteHelper.checkMarker(contactPageActivity.sortedData[position].item.get("server_id"), favorite);
        favoriteHelper.setFavoriteClickListener(favorite, contactPageActivity.sortedData[position].item, favorite);

        licenseImageView = (LicenseImageView) view.findViewById(R.id.contact_page_fragment_license_imageview);
        Double imageHeight;
        int screenWidth;
        Display display = contactPageActivity.getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13. Older devices fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth(); // deprecated
        }
        // The header is two thirds of the screen width, for example 720 px tall on a 1080 px wide
        // screen. The intValue call below drops any fraction.
        imageHeight = Double.valueOf((screenWidth/1.5));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight.intValue());
        licenseImageView.setLayoutParams(params);



        contactContainer = (LinearLayout) view.findViewById(R.id.contact_page_fragment_contact_container);
        telephoneTitle = (TextView) view.findViewById(R.id.contact_page_fragment_telephone_title);
        telephoneData = (TextView) view.findViewById(R.id.contact_page_fragment_telephone_data);

        emailTitle = (TextView) view.findViewById(R.id.contact_page_fragment_email_title);
        emailData = (TextView) view.findViewById(R.id.contact_page_fragment_email_data);

        siteTitle = (TextView) view.findViewById(R.id.contact_page_fragment_site_title);
        siteData = (TextView) view.findViewById(R.id.contact_page_fragment_site_data);

        openingHoursData = (TextView) view.findViewById(R.id.contact_page_fragment_opening_hours_data);
        openingHoursTitle = (TextView) view.findViewById(R.id.contact_page_fragment_opening_hours_title);

        // The phone number comes from the "tel_ext" key, not from a key named telephone.
        String telephoneString = contactPageActivity.sortedData[position].item.get("tel_ext");
        String emailString = contactPageActivity.sortedData[position].item.get("email");
        String siteString = contactPageActivity.sortedData[position].item.get("website");

        String openingHoursString = contactPageActivity.sortedData[position].item.get("opening_hours");

        // The contact block is hidden only when all four values are null or empty. Otherwise each
        // row is switched to visible only when its own value is present; the others keep their
        // layout visibility.
        if ((telephoneString == null || telephoneString.equals("")) &&
                (emailString == null || emailString.equals("")) &&
                (siteString == null || siteString.equals("")) &&
                (openingHoursString == null || openingHoursString.equals(""))) {
            contactContainer.setVisibility(View.GONE);
        } else {
            contactContainer.setVisibility(View.VISIBLE);

            if (telephoneString != null && !telephoneString.equals("")) {
                telephoneTitle.setVisibility(View.VISIBLE);
                telephoneData.setVisibility(View.VISIBLE);
                telephoneData.setText(telephoneString);
            }


            if (emailString != null && !emailString.equals("")) {
                emailTitle.setVisibility(View.VISIBLE);
                emailData.setVisibility(View.VISIBLE);
                emailData.setText(emailString);
            }

            if (siteString != null && !siteString.equals("")) {
                siteTitle.setVisibility(View.VISIBLE);
                siteData.setVisibility(View.VISIBLE);
                siteData.setText(siteString);
            }

            if (openingHoursString != null && !openingHoursString.equals("")) {
                // "; " is replaced first so that no line starts with a space. For example, "Mo-Fr
                // 9-18; Sa 10-14" becomes two lines, "Mo-Fr 9-18" and "Sa 10-14". A bare ";" is
                // then split the same way.
                openingHoursString = openingHoursString.replaceAll("; ", "\n");
                openingHoursString = openingHoursString.replaceAll(";", "\n");
                openingHoursTitle.setVisibility(View.VISIBLE);
                openingHoursData.setVisibility(View.VISIBLE);
                openingHoursData.setText(openingHoursString);
            }
        }

        descriptionContainer = (LinearLayout) view.findViewById(R.id.contact_page_fragment_description_container);
        descriptionText = (TextView) view.findViewById(R.id.contact_page_fragment_description);

        String descriptionString = contactPageActivity.sortedData[position].item.get("description");
        if (descriptionString == null || descriptionString.equals("")) {
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionText.setText(descriptionString);
        }


        descriptionAuthor = (TextView) view.findViewById(R.id.contact_page_fragment_description_author);
        descriptionLicense = (TextView) view.findViewById(R.id.contact_page_fragment_description_license);


        String descriptionAuthorId = contactPageActivity.sortedData[position].item.get("descriptionAuthor");
        String descriptionUrl = contactPageActivity.sortedData[position].item.get("descriptionUrl");

        // Author and license are shown only when both the author id and the description URL exist.
        // Otherwise both views are hidden.
        if (descriptionAuthorId == null || descriptionAuthorId.equals("") ||
                descriptionUrl == null || descriptionUrl.equals("")) {
            descriptionAuthor.setVisibility(View.GONE);
            descriptionLicense.setVisibility(View.GONE);
        } else {

            MarkersLicense markersLicense = new MarkersLicense(contactPageActivity, contactPageActivity.mainDbFileName);
            SparseArray<HashMap<String, String>> requestedLicense = markersLicense.select(
                    new String[]{"author", "authorUrl", "license"},
                    "authorId=?", new String[]{descriptionAuthorId}
            );
            // Only the first license row is used. If none matches the author id, both views keep
            // their layout visibility.
            if (requestedLicense != null && requestedLicense.size() > 0) {
                HashMap<String, String> license = requestedLicense.get(0);
                descriptionAuthor.setMovementMethod(LinkMovementMethod.getInstance());
                // Builds an HTML link whose target is descriptionUrl and whose text is the
                // license's author name. Html.fromHtml turns it into a clickable span.
                String authorName = "<a href=\"" + descriptionUrl + "\">" + license.get("author") + "</a>";
                descriptionAuthor.setText(Html.fromHtml(authorName));

                descriptionLicense.setMovementMethod(LinkMovementMethod.getInstance());
                // The license text is also parsed as HTML, so links inside it become clickable.
                descriptionLicense.setText(Html.fromHtml(license.get("license")));

                descriptionAuthor.setVisibility(View.VISIBLE);
                descriptionLicense.setVisibility(View.VISIBLE);
            }

        }

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // page.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the support library's private child fragment manager field to
            // null when the fragment detaches. If that field name does not exist in the library in
            // use, the exception is rethrown as RuntimeException and detaching crashes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action, которые нужно выполнить по клику
        Log.d(LOG_TAG, "press!");
        // Below Honeycomb every item is reported as handled and nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return true;
        }

        boolean result;
        switch (item.getItemId()) {
            case R.id.map_action_edit_point:
                Intent addUserPointActivity = new Intent(contactPageActivity, AddUserPointActivity.class);
                addUserPointActivity.putExtra("name", contactPageActivity.sortedData[position].item.get("name"));
                addUserPointActivity.putExtra("description", contactPageActivity.sortedData[position].item.get("description"));
                addUserPointActivity.putExtra("id", contactPageActivity.sortedData[position].item.get("id"));
                // Started on the host activity, so result code 5644 comes back to
                // ContactPageActivity's onActivityResult, not to this fragment.
                contactPageActivity.startActivityForResult(addUserPointActivity, 5644);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * When the record has no name the title keeps its previous text. It needs title to have been
     * looked up in onCreateView first.
     */
    protected void refreshText() {
        Object nameObject = contactPageActivity.sortedData[position].item.get("name");
        if (nameObject != null) {
            title.setText(nameObject.toString());
        }

    }
}
