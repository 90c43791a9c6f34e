/*
 * Shows the points of one route as list rows and lets the user reorder, open or delete them. Each
 * row is built from a map of strings read with the keys id, my_order, name, icon_url, distance and
 * map_id. Reordering works on the stack array of ids: getNewStack rebuilds it from data, two
 * neighbours are swapped, and updateDbForNewOrder writes each index back as my_order.
 * refreshListView then reloads data from the hosting RouteMapActivity, and calcDistanceBtwMarkers
 * is called on that activity. The context must be that activity, or the casts in the handlers
 * fail.
 */
package com.beldario.appid1012.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.map_module.contact_page.RouteContactActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteItemsAdapter extends BaseAdapter {
    Context context;
    SparseArray<HashMap<String, String>> data;
    LinearLayout fromToLayout;
    TextView orderTv;
    TextView distanceTv;
    TextView fromTv;
    TextView toTv;
    TextView nameTv;
    ImageView icon;
    ImageView orderUp;
    ImageView orderDown;
    /**
     * Point ids in row order. Once updateDbForNewOrder has run, a row's my_order equals its index
     * here, which is why the handlers use order as an index.
     */
    String[] stack;
    /**
     * A value of -1 means no row is highlighted. Otherwise it holds the my_order of the row just
     * moved, so that the next getView can flash that row once.
     */
    int orderChanged = -1;
    final String LOG_TAG = "RouteItemsAdapter";

    /**
     * The stack is filled straight away so the delete handler has ids even before any move.
     */
    RouteItemsAdapter(Context context, SparseArray<HashMap<String, String>> sparseArray) {
        this.context = context;
        data = sparseArray;
        getNewStack();
    }

    /**
     * Removes only the row. The my_order values of the remaining points are rewritten afterwards
     * by the caller.
     */
    final void deleteItem(String id) {
        //удаляем объект из базы
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        routePointsTable.delete("id=?", new String[]{id});
        routePointsTable.closeDatabase();
    }

    /**
     * data.get(j) looks up by key, not by index, so this relies on the keys running 0..size-1 in
     * row order.
     */
    final void getNewStack() {
        // заполнение стека id в текущем порядке данных
        stack = new String[data.size()];
        for (int j = 0; j < data.size(); j++) {
            HashMap<String, String> markerData = data.get(j);
            Log.d(LOG_TAG, "stack= " + markerData.get("id"));
            Log.d(LOG_TAG, "my_order= " + markerData.get("my_order"));
            //Заносим id в переменную stack
            stack[j] = markerData.get("id");
        }
    }

    /**
     * The array index becomes the new order. For example, a stack of {"7","3","9"} gives id 7
     * order 0, id 3 order 1 and id 9 order 2. Reloading afterwards makes the rows show the new
     * numbers.
     */
    final void updateDbForNewOrder() {
        //обновляем порядок нодов в бд
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        for (int i = 0; i < stack.length; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_order", i);
            Log.d(LOG_TAG, "new stack= " + stack[i]);
            routePointsTable.update(contentValues, "id=?", new String[]{stack[i]});
        }
        routePointsTable.closeDatabase();
        refreshListView();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        //Задаем внешний видт
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.route_day_item, parent, false);
        }

        //получаем порядковый номер
        final HashMap<String, String> item = data.get(position);
        if (item != null) {
            // Taken from my_order rather than from position. It indexes stack in the handlers and
            // gives the shown number.
            final int order = Integer.parseInt(item.get("my_order"));

            fromToLayout = convertView.findViewById(R.id.route_day_from_to);

            //заполняем иконку
            icon = convertView.findViewById(R.id.route_day_icon);
            String iconUrl = item.get("icon_url");
            if (iconUrl == null || iconUrl.equals("")) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(icon);
            }

            //Заполняем фон в timeline
            final LinearLayout layout = convertView.findViewById(R.id.route_day_order_main);
            // Clearing orderChanged right away means only the first row bound with that order gets
            // the lavender flash. After 1000 ms the normal background comes back.
            if (orderChanged != -1 && orderChanged == order) {
                layout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
                        } else {
                            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
                        }//else
                    }//run
                }, 1000);
                orderChanged = -1;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
                } else {
                    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
                }//else
            }//else

            orderUp = convertView.findViewById(R.id.route_day_order_up);
            // The first row has nothing above it, so its up arrow is hidden but still takes up its
            // space.
            if (position == 0) {
                orderUp.setVisibility(View.INVISIBLE);
            } else {
                orderUp.setVisibility(View.VISIBLE);
            }
            orderUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
                    // The swap runs after a 1 s delay so the tap highlight is visible before the
                    // list reloads. For example, at order 2 the ids at stack[1] and stack[2] are
                    // swapped and orderChanged becomes 1, so the moved row flashes at its new
                    // place.
                    if (order > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orderChanged = order - 1;
                                Log.d(LOG_TAG, "orderChanged= " + orderChanged);
                                Log.d(LOG_TAG, "currentOrder= " + order);
                                getNewStack();
                                Log.d(LOG_TAG, "stack.length= " + stack.length);
                                String temp = stack[order - 1];
                                stack[order - 1] = stack[order];
                                stack[order] = temp;
                                updateDbForNewOrder();
                                ((RouteMapActivity) context).calcDistanceBtwMarkers();
                            }
                        }, 1000);
                    }
                }
            });

            orderDown = convertView.findViewById(R.id.route_day_order_down);
            // The last row has no row below it, so its down arrow is hidden.
            if (position + 1 == data.size()) {
                orderDown.setVisibility(View.INVISIBLE);
            } else {
                orderDown.setVisibility(View.VISIBLE);
            }
            orderDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the up arrow, the bound check here runs inside the delayed
                            // task, and the background is reset only when a swap happens. For
                            // example, at order 0 of three rows, stack[0] and stack[1] are swapped
                            // and orderChanged becomes 1.
                            if (order + 1 < stack.length) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    layout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
                                } else {
                                    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
                                }//else
                                orderChanged = order + 1;
                                getNewStack();
                                String temp = stack[order + 1];
                                stack[order + 1] = stack[order];
                                stack[order] = temp;
                                updateDbForNewOrder();
                                ((RouteMapActivity) context).calcDistanceBtwMarkers();
                            }
                        }
                    }, 1000);
                }
            });

            // добавляем ивенты на блок порядка
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //делаем переход на детальное описание
                    Intent intent = new Intent(context, RouteContactActivity.class);
                    // The id is passed as an Integer, so a non-numeric id throws
                    // NumberFormatException here.
                    intent.putExtra("id", Integer.valueOf(item.get("id")));
                    intent.putExtra("map_id", item.get("map_id"));
                    context.startActivity(intent);
                }
            });

            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //сообщение для длинного нажатия
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Button Yes
                    builder.setMessage(context.getString(R.string.default_delete) + "?");
                    builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stack is rebuilt if it is empty so that order can index it.
                            if (stack == null || stack.length == 0) {
                                getNewStack();
                            }
                            // order can point past the stack only if my_order and the row count
                            // disagree.
                            if (stack.length > order) {
                                deleteItem(stack[order]);
                                String[] marker_temp_array = new String[stack.length - 1];
                                int j = 0;
                                for (int i = 0; i < stack.length; i++) {
                                    String value = stack[i];
                                    Log.d(LOG_TAG, "i= " + i);
                                    Log.d(LOG_TAG, "value= " + value);
                                    // Every entry equal to the deleted id is filtered out. The new
                                    // array has stack.length - 1 slots, so this relies on ids
                                    // being unique.
                                    if (!value.equals(stack[order])) {
                                        Log.d(LOG_TAG, "new i= " + i);
                                        Log.d(LOG_TAG, "new value= " + value);
                                        marker_temp_array[j] = value;
                                        j++;
                                    }
                                }//for
                                stack = marker_temp_array;
                                // Rewriting orders closes the gap. Deleting order 1 from {a,b,c}
                                // leaves {a,c} with orders 0 and 1.
                                updateDbForNewOrder();
                                getNewStack();
                                ((RouteMapActivity) context).calcDistanceBtwMarkers();
                            } else {
                                // Orders are still rewritten and the list reloaded, so the rows
                                // can get back in step with the stored order.
                                Toast.makeText(context, "Error. Order > Length.", Toast.LENGTH_LONG).show();
                                updateDbForNewOrder();
                            }//else
                        }
                    });
                    // Button No
                    builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }//onClick
                    });
                    builder.show();
                    return true;
                }//onLongClick
            });

            // Заполняем цифру порядка
            orderTv = convertView.findViewById(R.id.route_day_order);
            // my_order starts at 0 and the shown number starts at 1.
            orderTv.setText("" + (order + 1));

            //заполняем имя
            nameTv = convertView.findViewById(R.id.route_day_name);
            nameTv.setText(item.get("name"));

            //заполняем from to
            fromTv = convertView.findViewById(R.id.route_day_from);
            // Each row labels the leg from itself to the next point. That leg's distance is stored
            // on this point.
            fromTv.setText("" + (order + 1));
            toTv = convertView.findViewById(R.id.route_day_to);
            toTv.setText("" + (order + 2));
            distanceTv = convertView.findViewById(R.id.route_day_distance);
            double distance = 0;
            try {
                // A missing or non-numeric distance is shown as 0.
                distance = Double.parseDouble(item.get("distance"));
            } catch (Exception e) {
            }
            // Shows at most two decimals, so 1234.5678 becomes "1234.57".
            String distanceString = new DecimalFormat("#.##").format(distance);
            // The last row has no next leg, so its from/to block is hidden.
            if (order + 1 < data.size()) {
                fromToLayout.setVisibility(View.VISIBLE);
                distanceTv.setText(distanceString + " m.");
            } else {
                fromToLayout.setVisibility(View.GONE);
                distanceTv.setText("");
            }
        }
        return convertView;
    }

    public void refreshListView() {
        // Only data is replaced here. The stack is rebuilt later, when the next move calls
        // getNewStack.
        data = ((RouteMapActivity) context).getAllMarkers();
        notifyDataSetChanged();
    }
}
