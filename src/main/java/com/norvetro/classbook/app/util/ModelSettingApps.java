package com.norvetro.classbook.app.util;

import android.content.Context;

public class ModelSettingApps {
    private BrightnessProperties mBrightnessProperties;
    private LightTimeProperties mLightTimeProperties;
    private RotateProperties mRotateProperties;
    private CopyrightProperties mCopyrightProperties;
    private ContactProperties mContactProperties;
    private ChangeViewProperties mChangeViewProperties;
    private LocationSaveProperties mLocationSaveProperties;
    private GiftProperties mGiftProperties;
    
    /**
     * All eight fields are set here. LocationSaveProperties casts the context to Activity, so the
     * context passed in must be one.
     */
    public ModelSettingApps(Context context) {
        this.mBrightnessProperties = new BrightnessProperties(context);
        this.mLightTimeProperties = new LightTimeProperties(context);
        this.mRotateProperties = new RotateProperties(context);
        this.mCopyrightProperties = new CopyrightProperties(context);
        this.mContactProperties = new ContactProperties(context);
        this.mChangeViewProperties = new ChangeViewProperties(context);
        this.mLocationSaveProperties  = new LocationSaveProperties(context);
        this.mGiftProperties  = new GiftProperties(context);
    }

    /**
     * prevent_Brightness is handed unchanged to calculateBrightness. The null checks only matter
     * after a setter has stored null, because the constructor fills every field.
     */
    public void loadStatus(boolean prevent_Brightness) {
        if (mLightTimeProperties != null) {
            // Reads the current timeout index and label. Before this call, the timeout buttons
            // step from index 0.
            mLightTimeProperties.loadValue();
        }

        if (mBrightnessProperties != null) {
            mBrightnessProperties.calculateBrightness(prevent_Brightness);
        }

        if (mRotateProperties != null) {
            // This is also what attaches the rotation toggle's click listener, so that toggle does
            // nothing until loadStatus runs.
            mRotateProperties.settingChange();
        }

        if(this.mChangeViewProperties != null){
            this.mChangeViewProperties.settingChange();
        }
        
        if(this.mLocationSaveProperties != null){
            this.mLocationSaveProperties.settingChange();
        }
    }

    /**
     * The getters return the live view instances. A setter only swaps the reference, and later
     * loadStatus calls refresh the new instance.
     */
    public BrightnessProperties getmBrightnessProperties() {
        return mBrightnessProperties;
    }

    public void setmBrightnessProperties(
            BrightnessProperties mBrightnessProperties) {
        this.mBrightnessProperties = mBrightnessProperties;
    }

    public LightTimeProperties getmLightTimeProperties() {
        return mLightTimeProperties;
    }

    public void setmLightTimeProperties(LightTimeProperties mLightTimeProperties) {
        this.mLightTimeProperties = mLightTimeProperties;
    }

    public RotateProperties getmRotateProperties() {
        return mRotateProperties;
    }

    public void setmRotateProperties(RotateProperties mRotateProperties) {
        this.mRotateProperties = mRotateProperties;
    }

    public CopyrightProperties getmCopyrightProperties() {
        return mCopyrightProperties;
    }

    public void setmCopyrightProperties(CopyrightProperties mCopyrightProperties) {
        this.mCopyrightProperties = mCopyrightProperties;
    }

    public ContactProperties getmContactProperties() {
        return mContactProperties;
    }

    public void setmContactProperties(ContactProperties mContactProperties) {
        this.mContactProperties = mContactProperties;
    }

    public ChangeViewProperties getmChangeViewProperties() {
        return mChangeViewProperties;
    }

    public void setmChangeViewProperties(ChangeViewProperties mChangeViewProperties) {
        this.mChangeViewProperties = mChangeViewProperties;
    }

    public LocationSaveProperties getmLocationSaveProperties() {
        return mLocationSaveProperties;
    }

    public void setmLocationSaveProperties(LocationSaveProperties mLocationSaveProperties) {
        this.mLocationSaveProperties = mLocationSaveProperties;
    }

    public GiftProperties getmGiftProperties() {
        return mGiftProperties;
    }

    public void setmGiftProperties(GiftProperties mGiftProperties) {
        this.mGiftProperties = mGiftProperties;
    }

    

}
