/*
 * Adds a settings row that shows the screen timeout as a label from the setting_timeout_strings
 * array, with minus and plus buttons that step through that array. loadValue reads the current
 * index from SettingUtil.getScreenTimeout. Each step stores the new index with
 * SettingUtil.setScreenTimeout and updates the label. While index is -1, minus does nothing and
 * plus moves to the first entry.
 */
package com.artifex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class LightTimeProperties extends LinearLayout implements View.OnClickListener{
    private Context mContext; 
    private ImageView imgDecrement,imgIncrement;
    private TextView lblLightTime;
    
    /**
     * -1 means no timeout index has been loaded yet.
     */
    private int 
                index = -1 // index of array string
                ;
    public LightTimeProperties(Context aContext) {
        super(aContext);
        mContext = aContext;
        init();
    }
    /**
     * Init elements on the screen and some properties
     */
    public void init(){
        try{
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.layout_light_time, null);
            
            //find component on the screen .
            imgDecrement = (ImageView) v.findViewById(R.id.imgDecrease_setting);
            imgIncrement = (ImageView) v.findViewById(R.id.imgIncrease_setting);
            lblLightTime = (TextView) v.findViewById(R.id.lbllight_time);
            
            //register click event for the button
            imgIncrement.setOnClickListener(this);
            imgDecrement.setOnClickListener(this);
            
            addView(v,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Load screen timeout from SettingUtil.
     */
    public void loadValue(){
        try{
            index = SettingUtil.getScreenTimeout(mContext);
            // A -1 from SettingUtil leaves the label unchanged; an index outside the array throws
            // and is caught below.
            if(index != -1){
                String[] arr = mContext.getResources().getStringArray(R.array.setting_timeout_strings);
                lblLightTime.setText(String.valueOf(arr[index]));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The array is reloaded on each click, and its length sets the upper bound.
        String[] arr = mContext.getResources().getStringArray(R.array.setting_timeout_strings);
        
        int length = arr.length;
        switch (viewId) {
            case R.id.imgDecrease_setting:
                {
                        // Example with a 5-entry array: minus is ignored at index 0 and plus at
                        // index 4, so stored indexes stay within 0..4.
                        if(index > 0){
                            --index; 
                            SettingUtil.setScreenTimeout(mContext, index);
                            lblLightTime.setText(String.valueOf(arr[index]));
                        }       
                }
                break;
            case R.id.imgIncrease_setting:
                {
                    // Stopping at length-1 keeps arr[index] inside the array.
                    if(index < length-1){
                        ++index; 
                        SettingUtil.setScreenTimeout(mContext, index);
                        lblLightTime.setText(String.valueOf(arr[index]));
                    }
                }
                break;
            default:
                break;
        }
    }
}
