/*
 * Maps a type keyword to an Intent and launches it from the constructor, so creating an instance
 * performs the whole action. Each if tests one keyword, so at most one branch builds the intent.
 * The routing_from_easy_map and email types start their own activity and skip the shared launch
 * step. For the other types, url and title are attached as extras, and the intent starts only if
 * some installed activity resolves it. When no branch produced an intent, a dialog shows an
 * update-required message instead.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingActivity;
import com.beldario.appid1012.binder_module.NewBindActivity;
import com.beldario.appid1012.binder_module.RegionBindActivity;
import com.beldario.appid1012.images.ImageActivity;
import com.beldario.appid1012.invitation.InvitationMapActivity;
import com.beldario.appid1012.map_module.CategoriesListActivity;
import com.beldario.appid1012.map_module.FavoriteMapActivity;
import com.beldario.appid1012.map_module.MapActivity;
import com.beldario.appid1012.map_module.RoutingActivity;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.route.RouteActivity;
import com.beldario.appid1012.preferences.SettingsActivity;
import com.beldario.appid1012.sale.SaleActivity;
import com.beldario.appid1012.start.TouristOrResidentActivity;
import com.beldario.appid1012.web_module.WebActivity;

public class IntentChooser {

    final String LOG_TAG = "IntentChooser";

    public IntentChooser(Context context, String type, String url, String title) {

        Intent intent = null;
        // type must not be null, because this log call and every type.equals below dereference it.
        Log.d(LOG_TAG, type);


        // With a null url the link type builds nothing, so the update dialog shows at the end.
        if (type.equals("link") && url != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Поиск
        if (type.equalsIgnoreCase("search")) {
            intent = new Intent(context, MapActivity.class);
            intent.putExtra("isNeedShowSearch", true);
            intent.putExtra("backToMainMenu", true);
        }
        // Избранное
        if (type.equals("favorites")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger", "list");
        }
        // Маршруты
        if (type.equals("route")) {
            intent = new Intent(context, RouteActivity.class);
            intent.putExtra("map_trigger", "list");
        }
        // Карта
        if (type.equals("map")) {
            intent = new Intent(context, MapActivity.class);
        }
        //Картинка
        if (type.equals("picture")) {
            intent = new Intent(context, ImageActivity.class);
        }
        if (type.equals("invitation")) {
            intent = new Intent(context, InvitationMapActivity.class);
        }
        //Добавить компанию в каталог.
        if (type.equals("add_company")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company-catalog.example/client/reg"));
        }

        if (type.equals("map_editable")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger", "online_map");
        }

        if (type.equals("apps_relations")) {
            intent = new Intent(context, NewBindActivity.class);
        }

        if (type.equals("easy_apps_relations")) {
            intent = new Intent(context, RegionBindActivity.class);
        }


        //настройки
        if (type.equals("settings")) {
            intent = new Intent(context, SettingsActivity.class);
        }

        // The cast needs an Activity context, and request code 6546 is returned to that activity's
        // onActivityResult. This branch skips the extras, the resolve check and the fallback
        // dialog.
        if (type.equals("routing_from_easy_map")) {
            ((Activity) context).startActivityForResult(new Intent(context, RoutingActivity.class), 6546);
        } else {
            if (type.equals("routing")) {
                intent = new Intent(context, RoutingActivity.class);
            }
            if (type.equals("mymap")) {
                intent = new Intent(context, FavoriteMapActivity.class);
            }
            if (type.equals("webview")) {
                intent = new Intent(context, WebActivity.class);
            }
            if (type.equals("categories_list")) {
                intent = new Intent(context, CategoriesListActivity.class);
            }
            if (type.equals("main")) {
                intent = new Intent(context, EasyMapActivity.class);
                // Brings an existing EasyMapActivity in the task to the front and finishes the
                // activities above it, rather than stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (type.equals("review")) {
                String myPackageName = context.getPackageName();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackageName));
            }

            if (type.equals("link_to_single_guide")) {
                // Here url holds a package id, not a web address, and is appended to the store's
                // details link.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
            }

            if (type.equals("contact_us")) {
                // The mailto URI uses url as the address, and ACTION_SENDTO limits the handlers to
                // email apps.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");
            }

            if (type.equals("call")) {
                // ACTION_CALL dials straight away without showing the dialer, which requires the
                // CALL_PHONE permission.
                intent = new Intent(Intent.ACTION_CALL);
                // The number comes from the telephone preference, not from url, and the same value
                // is read again for the log line.
                intent.setData(Uri.parse("tel:" + new MyPreferencesManager(context).loadStringPreferences("telephone")));
                Log.d(LOG_TAG, "Звоноим по номеру: " + new MyPreferencesManager(context).loadStringPreferences("telephone"));
            }
            if (type.equals("tel")) {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + url));
            }
            // Email is sent through a chooser right here and the else below is skipped, so it gets
            // no url or title extras, no resolve check and no fallback dialog.
            if (type.equals("email")) {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос отправлен из мобильного приложения");
                emailIntent.setType("text/video");
                context.startActivity(Intent.createChooser(emailIntent, "Отправка письма..."));
            } else {
                if (type.equals("site")) {
                    Uri uri = null;
                    // If parsing throws, uri stays null, no intent is built, and the update dialog
                    // follows.
                    try {
                        uri = Uri.parse(url);
                    } catch (Exception e) {
                    }
                    if (uri != null) {
                        intent = new Intent(Intent.ACTION_VIEW, uri);

                    }
                }

                // Биллинг
                if (type.equals("premium_access")) {
                    intent = new Intent(context, BillingActivity.class);
                }
                if (type.equals("sale")) {
                    intent = new Intent(context, SaleActivity.class);
                }
                if (type.equals("tourist_or_resident")) {
                    intent = new Intent(context, TouristOrResidentActivity.class);
                }
                // An intent that no installed app can handle is dropped without notice, and
                // because it is non-null the dialog below is not shown either.
                if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                    // The extras go onto every intent that reaches this point, including
                    // ACTION_VIEW intents meant for outside apps.
                    if (url != null){
                        intent.putExtra("url", url);
                    }
                    if (title != null){
                        intent.putExtra("title",title);
                    }
                    // The catch covers the case where the resolved activity is gone by the time it
                    // starts.
                    try {
                        Log.d(LOG_TAG, "Start Activity");
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(LOG_TAG, "ActivityNotFoundException");
                    }
                }

                // Reached for unknown keywords and for link or site without a usable url. Search
                // always builds an intent, so excluding it here never changes the outcome.
                if (intent == null && !type.equals("search")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.start_update_requited));
                    // The empty handler just lets OK close the dialog.
                    builder.setPositiveButton(context.getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            }
        }

    }
}
