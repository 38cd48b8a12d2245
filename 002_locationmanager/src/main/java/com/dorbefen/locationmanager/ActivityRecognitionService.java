/*
 * Receives activity-recognition intents on a worker thread and forwards qualifying
 * ActivityRecognitionResult objects to subscribers of the default EventBus. onHandleIntent posts
 * only when the most probable activity is one of six movement or rest types, so UNKNOWN, TILTING
 * and any other type are dropped. getActivityName maps a DetectedActivity type code to a label
 * string obtained from HttpRequestCipher.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String TAG = LocationServiceCipher.decryptString("");

    /**
     * IntentService needs a worker thread name, which HttpRequestCipher.decrypt supplies when the
     * service is constructed.
     */
    public ActivityRecognitionService() {
        super(HttpRequestCipher.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so extractResult is called only
        // when data is present.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            switch (result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE :
                case DetectedActivity.ON_BICYCLE :
                case DetectedActivity.ON_FOOT :
                case DetectedActivity.STILL :
                case DetectedActivity.WALKING :
                case DetectedActivity.RUNNING :
                    // The whole result is posted rather than just the type, so subscribers can
                    // still read the confidence and the other probable activities.
                    EventBus.getDefault().post(result);                    
                    break;
                case DetectedActivity.UNKNOWN :
                case DetectedActivity.TILTING :
                default:
                    break;
            }
        }
    }

    private String getActivityName(int type) {
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.ON_BICYCLE:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.ON_FOOT:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.STILL:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.UNKNOWN:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.TILTING:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.WALKING:
                return HttpRequestCipher.decrypt("");
            case DetectedActivity.RUNNING:
                return HttpRequestCipher.decrypt("");
            default:
                return HttpRequestCipher.decrypt("");
        }
    }
}
