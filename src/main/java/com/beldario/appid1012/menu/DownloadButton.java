/*
 * A button that starts a download, cancels a running one, or deletes a downloaded directory,
 * depending on the type string last passed to setType, which also sets its label. setClickAction
 * ties the click to one host screen: the settings screen, a map screen or a routing screen. Each
 * action calls that host's start, stop or state-refresh methods, and the host can then call
 * setType again to relabel the button. setBackGround gives the button a plain colour with a light
 * blue pressed state.
 */
package com.beldario.appid1012.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.map_module.RoutingActivity;
import com.beldario.appid1012.map_module.SuperMapActivity;
import com.beldario.appid1012.preferences.SettingsActivity;

import java.io.File;

public class DownloadButton extends Button {
	/**
	 * setType labels "startDownload" and "cancel" and gives every other value the delete label,
	 * but a click acts only on the exact strings "delete", "startDownload" and "cancel".
	 */
	String type;
	
	final String logTag = "DownloadButton";
	
	public DownloadButton(Context context) {
		super(context);
	}
	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * The target is picked in the order settings (from caller), then map, then routing activity; only
	 * one of them is set, and the first match wins. The type must be set through setType before a
	 * click, or type.equals throws.
	 */
	public void setClickAction(final Activity activity, final Object caller, final File directory, final boolean isPrimary){
		setOnClickListener(new OnClickListener() {
			// Set on each click from the captured caller or activity; at most one of the three is
			// non-null, and the branches below test them in that order.
			SettingsActivity settings;
			SuperMapActivity mapActivity;
			RoutingActivity routingActivity;
			
			@Override
			public void onClick(View view) {
				if(caller instanceof SettingsActivity)
					settings = (SettingsActivity) caller;
				else if(activity instanceof SuperMapActivity)
					mapActivity = (SuperMapActivity) activity;
				else if(activity instanceof RoutingActivity)
					routingActivity = (RoutingActivity) activity;
				
				if(type.equals("delete")){
					//delete archive
					//ask user before delete
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// Kept hidden inside the dialog until OK is pressed, so it shows only while
					// the files are being deleted.
					final ProgressBar progress = new ProgressBar(activity);
					progress.setVisibility(View.GONE);
					builder.setMessage(activity.getString(R.string.map_delete_offline_map));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                 public void onClick(DialogInterface dialog, int id) {
			                	  progress.setVisibility(View.VISIBLE);
			                	  //delete files 
			 	                 deleteRecursive(directory);
			 	                 // isPrimary chooses the vector map when true and the mbtiles map
			 	                 // when false; the same flag picks the download type, VECTOR_MAP or
			 	                 // RASTER_MAP, when cancelling.
			 	                 if(settings != null){
			 	                	 //check state of button and map
			 	                	if(isPrimary)
			 	                		settings.updateVectorState();
			 	                	else
			 	                		settings.updateMbtilesState();
			 	                 }
			 	                 else if(mapActivity != null){
			 	                	mapActivity.checkDownloadButton();
			 	                 }
			 	                else if(routingActivity != null){
			 	                	routingActivity.checkVectorButton();
			 	                 }
			 	             }
			             });
					builder.setView(progress);
					// Cancel has an empty handler; the dialog just closes and nothing is deleted.
					builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int id) {
	                     }
	                });
					builder.show();
				}
				else if(type.equals("startDownload")){
					if(settings != null){
						if(isPrimary)
							settings.startVectorDownload();
						else
							settings.startMbtilesDownload();
		            }
					else if(mapActivity != null){
						mapActivity.startDownload();
					}
					else if(routingActivity != null){
						routingActivity.startVectorMapDownload();
					}
				}
				else if(type.equals("cancel")){
					if(settings != null){
						if(isPrimary){	
							settings.downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
						}
						else{
							settings.downloadHelper.stopDownload(DownloadHelper.RASTER_MAP);
						}
					}
					else if(mapActivity != null){
						mapActivity.stopDownload();
					}
					else if(routingActivity != null){
						routingActivity.downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
					}
					
					//update buttons view
					if(settings != null){
						if(isPrimary){	
							settings.updateVectorState();
						}
						else{
							settings.updateMbtilesState();
						}
		            }
					else if(mapActivity != null){
						mapActivity.checkDownloadButton();
					}
					else if(routingActivity != null){
						routingActivity.checkVectorButton();
					}
				}	
			}
		});
	}
	
	/**
	 * Deletes depth-first: each child of a directory is removed before the directory itself, since
	 * a directory must be empty to be deleted.
	 */
	void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * For "cancel" the progress is appended to the label, so a progress of 42 shows the cancel
	 * text followed by " (42%)"; the progress is ignored for the other types.
	 */
	public void setType(String type, int progress){
		this.type = type;
		Log.d(logTag, "setType= "+this.type);
		
		if(this.type.equals("startDownload")){
			 setText(getResources().getString(R.string.default_download));
		}
		else if(this.type.equals("cancel")){
			 setText(getResources().getString(R.string.default_cancel) + " ("+progress+"%)");
		}
		else{
			 setText(getResources().getString(R.string.default_delete));
		}
	}
	public void setBackGround(int color){
		ColorDrawable colorDrawable = new ColorDrawable(color);
        ColorDrawable pressedColorDrawable = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state is added before WILD_CARD because StateListDrawable uses the first
        // matching state, and WILD_CARD matches every state.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedColorDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, colorDrawable);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(stateListDrawable);
        } else {
            setBackgroundDrawable(stateListDrawable);
        }
	}
}
