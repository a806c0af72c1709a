/*
 * Hosts one rule page, picked by the event type in the intent's params bundle, and forwards
 * lifecycle, key, click and activity-result callbacks to it. onCreate restores the page mode saved
 * by onSaveInstanceState, builds the page and lets it parse the bundle. The result is kept in
 * validData, which gates every later callback. While it is false, clicks and activity results only
 * finish the activity, and touches go unconsumed.
 */
package com.normezo.view.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;
import com.normezo.view.pages.NormeZoPageMode;
import com.normezo.view.pages.NormeZoRulePageBase;

@NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener
@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public final class NormeZoActivity extends NormeZoBaseActivity implements View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the page mode id and onCreate reads it
     * back.
     */
    private static final String TAP_REASON_PAGE_MODE = "TAP_REASON_PAGE_MODE";
    private static final String TAP_REASON_ACTIVITY_PLEASE_MAKE_SURE_THAT_PARAMS_BUNDLE_EXISTS_IN_THE_INTENT = "NormeZoActivity - Please make sure that params bundle exists in the intent";
    /**
     * Set only when a page was built and its parseBundle returned true. The other callbacks use
     * rulePage only while this is true.
     */
    private boolean validData = false;
    private NormeZoRulePageBase rulePage = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
        // A fresh launch starts in the first phase, while a recreated activity takes the mode id
        // it saved before being destroyed.
        NormeZoPageMode pageMode = NormeZoPageMode.FIRST_PHASE;
        if(savedInstanceState != null){
            pageMode = NormeZoPageMode.getById(savedInstanceState.getInt(TAP_REASON_PAGE_MODE));
        }
     	if(getIntent().hasExtra("TR_INTENT_BUNDLE_PARAM")){
			Bundle params = getIntent().getBundleExtra("TR_INTENT_BUNDLE_PARAM");
            if(params != null && !params.isEmpty()){
                if(params.containsKey("TR_INTENT_EVENT_TYPE_PARAM")){
                    int eventTypeId = params.getInt("TR_INTENT_EVENT_TYPE_PARAM");
                    NormeZoAdvancedListener.NormeZoEventTypes eventType = NormeZoAdvancedListener.NormeZoEventTypes.getById(eventTypeId);
                    // Returns null for an event type the factory does not handle, which is logged
                    // below and leaves validData false.
                    rulePage = NormeZoRulePageBase.createPageByEventType(eventType,params,pageMode);
                    if(rulePage == null){
                        Log.e("NormeZo", "Can't find page for event type " +  eventType.name() + " , unknown event type. Please make sure that you are using the latest version of the SDK");
                    }else{
                        // The page's own check of the extras decides validData. Only a page that
                        // passes gets onCreate, with this activity as both host and click
                        // listener.
                        validData = rulePage.parseBundle();
                        if(validData){
                            rulePage.onCreate(this,this);
                        }else{
                            Log.e("NormeZo", "Can't open Activity for event type, the bundle parameters are incomplete. Check the logs for error message.");
                        }

                    }
                }
            }else{
                Log.e("NormeZo", TAP_REASON_ACTIVITY_PLEASE_MAKE_SURE_THAT_PARAMS_BUNDLE_EXISTS_IN_THE_INTENT);
            }

     	}else{
			Log.e("NormeZo", TAP_REASON_ACTIVITY_PLEASE_MAKE_SURE_THAT_PARAMS_BUNDLE_EXISTS_IN_THE_INTENT);
     	}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(rulePage != null){
            // Only the mode id is saved, because on recreation the page itself is rebuilt from the
            // intent extras.
            savedInstanceState.putInt(TAP_REASON_PAGE_MODE,rulePage.getPageMode().getId());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
	  protected void onResume() {
		  super.onResume();
        if(validData){
            rulePage.onResume(this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(!validData){
            return false;
        }else{
            return super.onTouch(view, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       if(!validData){
            return super.onKeyDown(keyCode, event);
        }else{
            // The page sees each key first, but the base class still decides whether the key is
            // consumed.
            rulePage.onKeyDown(this,keyCode,event);
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        if(!validData){
            // Any click on a screen without valid data just closes it.
            finish();
        }else{
            if(v.getId() == R.id.normeZoPoweredByWatermarkImg){
                onWatermarkClick();
            }else {
                rulePage.onClick(this, v);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!validData){
            finish();
        }else{
            // The activity is finished before the page handles the result, so the page reacts
            // while the screen is already closing.
            finish();
            super.onActivityResult(requestCode, resultCode, data);
            rulePage.onActivityResult(this,requestCode,resultCode,data);
        }
    }

    @Override
    protected String generateUrlForClickOnPoweredByWaterMark() {
        // The query carries the fixed medium popup, the page's style id as campaign and the
        // configured app name as content.
        return String.format("https://www.sdk-vendor.example/?utm_source=sdk&utm_medium=%s&utm_campaign=%s&utm_content=%s","popup",rulePage.getStyleTypeId(),NormeZo.getConf().getAppName());
    }
}
