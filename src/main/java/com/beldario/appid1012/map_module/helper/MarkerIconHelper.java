/*
 * Chooses the marker icon for a row of marker data based on which activity the context is. Route
 * maps get a numbered circle from the point's order. Favorite-route and all-points maps get a
 * circle labelled with the route name. Any other screen gets a favorite, recommended or normal
 * pin. Circles are drawn on the fly into bitmaps, and getBitmapIcon converts any chosen drawable
 * to a Bitmap.
 */
package com.beldario.appid1012.map_module.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.map_module.route.AllPointsMapActivity;
import com.beldario.appid1012.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1012.map_module.route.RouteMapActivity;

import java.util.HashMap;

public class MarkerIconHelper {
    final String LOG_TAG = "MarkerIconHelper";
    /**
     * Also decides the icon style through its runtime class in getDrawableIcon, so it has to be
     * the map activity itself.
     */
    Context context;
    /**
     * Gives the fill colour for any circle label other than DAY 1 to DAY 8.
     */
    TitleColorStore colorsManager;

    public MarkerIconHelper(Context context) {
        this.context = context;
        colorsManager = new TitleColorStore(context);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn at its intrinsic
     * size onto a new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Drawable getDrawableById(int drawableId){
        return context.getResources().getDrawable(drawableId);
    }

    /**
     * Builds a filled circle with white centred text. Both sides of the square bitmap come from
     * padding, converted by Helper.dipToPixels.
     */
    private Drawable getDrawableWithText(String text, int padding, int textSize){
        // A null label draws an empty circle.
        if(text == null)
            text = "";
        float smallestDimension = Helper.dipToPixels(context,padding);
        float bitmapHeight = Helper.dipToPixels(context, padding);
        float textPadding = Helper.dipToPixels(context, 3);
        Bitmap bitmap = Bitmap.createBitmap((int) smallestDimension, (int)bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        // Labels DAY 1 to DAY 8 get fixed colours, so eight day routes stay apart; any other text
        // uses the title colour.
        paint.setColor(text.equals("DAY 1")?Color.BLUE : text.equals("DAY 2")?Color.GREEN :
                text.equals("DAY 3")?Color.RED : text.equals("DAY 4")? ContextCompat.getColor(context, R.color.Magenta):
                        text.equals("DAY 5")?ContextCompat.getColor(context,R.color.SandyBrown):text.equals("DAY 6")?ContextCompat.getColor(context,R.color.PowderBlue):
                                text.equals("DAY 7")?ContextCompat.getColor(context,R.color.Wheat): text.equals("DAY 8")?ContextCompat.getColor(context, R.color.Gold):
                                        colorsManager.getTitleColor()
        );
        paint.setStyle(Paint.Style.FILL);
        // The centre and the radius are both half the side, so the circle fills the square.
        // Casting to int first drops any fraction of a pixel.
        canvas.drawCircle((int) smallestDimension / 2.0F, (int) smallestDimension / 2.0F, (int) smallestDimension / 2.0F, paint);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(18);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is drawn at a fixed size of 18 pixels. The baseline sits 3 dip below the
        // centre, so the glyphs look roughly centred vertically.
        canvas.drawText(text, (int) smallestDimension / 2.0F, (int) bitmapHeight / 2.0F + (int)textPadding, paint);

        return new BitmapDrawable(context.getResources(),bitmap);
    }

    /**
     * Labels the marker with its route name when the point belongs to a route, otherwise falls
     * back to a pin.
     */
    private Drawable getIconForFavoriteRouteMap(HashMap<String,String> hashMap){
        Drawable icon = null;
        int favorite = 0;
        Object favoriteObj = hashMap.get("favorite");
        Object serverIdObj = hashMap.get("server_id");


        if(favoriteObj != null) {
            try {
                // A non-numeric favorite value leaves favorite at 0, giving the normal pin.
                favorite = Integer.parseInt(favoriteObj.toString());
            }catch (Exception e){

            }
        }

        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        // Creating the table first lets the select below run on a fresh install.
        routePointsTable.createTableIfNotExists();

        if(serverIdObj != null) {
            //check marker in route point table
            SparseArray<HashMap<String, String>> markerArr = routePointsTable.select(new String[] {"map_id"},"server_id=?",new String[]{serverIdObj.toString()});
            //if marker is found in route point table then display the name of its route
            if(markerArr.size() > 0) {
                // Only the first matching route point counts, so a point on several routes shows
                // the first route's name.
                HashMap<String, String> currMarker = markerArr.get(0);
                RouteTable routeTable = new RouteTable(context);
                SparseArray<HashMap<String, String>> routeArr = routeTable.select(new String[]{"name"},"id=?",new String[]{currMarker.get("map_id")});
                routeTable.closeDatabase();

                // Uppercasing means a route named "Day 2" becomes "DAY 2" and gets the green fill
                // in getDrawableWithText. The circle side is 36 dip.
                icon = getDrawableWithText(routeArr.get(0).get("name").toUpperCase(), 36, 26);
            }
        }
        // Closed on every path, including when server_id is missing.
        routePointsTable.closeDatabase();
        // Reached when server_id is missing or the point is on no route.
        if(icon == null) {
            //if favorite marker is not found in route points then show normal icon or favorite pin
            if (favorite == 1) {
                icon = getDrawableById(R.drawable.favorite_pin);
            } else {
                icon = getDrawableById(R.drawable.normal_pin);
            }
        }

        return icon;
    }

    /**
     * Favorite wins over recommended. For example favorite "1" with recommended "1" gives the
     * favorite pin, and values that are absent or not numeric count as 0.
     */
    private Drawable getIconForNormalMap(HashMap<String,String> hashMap){
        int favorite = 0;
        int recommended = 0;

        Object favoriteObj = hashMap.get("favorite");
        Object recommendObj = hashMap.get("recommended");

        if(favoriteObj != null) {
            try {
                favorite = Integer.parseInt(favoriteObj.toString());
            }catch (Exception e){

            }
        }

        if(recommendObj != null) {
            try {
                recommended = Integer.parseInt(recommendObj.toString());
            }catch (Exception e){

            }
        }

        return favorite == 1? getDrawableById(R.drawable.favorite_pin): recommended == 1? getDrawableById(R.drawable.icon_map_recommended) : getDrawableById(R.drawable.normal_pin);

    }

    /**
     * Numbers the marker by its position in the current route, matched on both server_id and
     * map_id, otherwise falls back to a pin.
     */
    private Drawable getIconForRouteMap(HashMap<String,String> hashMap){
        int favorite = 0;
        Drawable icon = null;
        Object favoriteObj = hashMap.get("favorite");
        Object serverIdObj = hashMap.get("server_id");
        Object mapIdObj = hashMap.get("map_id");

        if(favoriteObj != null) {
            try {
                favorite = Integer.parseInt(favoriteObj.toString());
            }catch (Exception e){

            }
        }

        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        // Both ids are needed. Without either, no lookup runs and the pin fallback applies.
        if(serverIdObj != null && mapIdObj != null) {
            //check marker in route point table
            SparseArray<HashMap<String, String>> markerArr = routePointsTable.select(new String[] {"my_order"},"server_id=? AND map_id=?",new String[]{serverIdObj.toString(), mapIdObj.toString()});
            //if marker is found in route point table then display number of its point
            if(markerArr.size() > 0) {
                String myOrder = markerArr.get(0).get("my_order");
                Log.d(LOG_TAG,"My order= "+myOrder);
                int order = 0;
                try {
                    order = Integer.parseInt(myOrder);
                }catch (Exception e){}

                // my_order is zero-based, so "0" shows as 1. An unparsable order also shows as 1.
                order ++;
                icon = getDrawableWithText(order + "",26,26);
            }
        }
        routePointsTable.closeDatabase();
        if(icon == null) {
            //if favorite marker is not found in route points then show normal icon or favorite pin
            if (favorite == 1) {
                icon = getDrawableById(R.drawable.favorite_pin);
            } else {
                icon = getDrawableById(R.drawable.normal_pin);
            }
        }

        return icon;
    }

    /**
     * Goes through drawableToBitmap, so pin resources and drawn circles both come back as a
     * Bitmap.
     */
    public Bitmap getBitmapIcon(HashMap<String,String> hashMap){
        return drawableToBitmap(getDrawableIcon(hashMap));
    }
    public Drawable getDrawableIcon(HashMap<String,String> hashMap){
        Drawable icon = null;

        // RouteMapActivity is checked first, so a context that is also one of the other activity
        // types still gets numbered icons.
        if(context instanceof RouteMapActivity) {
            icon = getIconForRouteMap(hashMap);
        }else if(context instanceof FavoriteRouteMapActivity || context instanceof AllPointsMapActivity){
            icon = getIconForFavoriteRouteMap(hashMap);
        }else{
            icon = getIconForNormalMap(hashMap);
        }

        return icon;
    }
}
