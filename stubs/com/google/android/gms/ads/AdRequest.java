// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls. A load answers loaded on the main thread, or fails with standInLoadError when a test set
// it, or never answers when a test set standInNoAnswer.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Date;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /** Stand-in only: the error code every load answers with (null: loaded). */
    public static volatile Integer standInLoadError;
    /** Stand-in only: loads get no answer at all. */
    public static volatile boolean standInNoAnswer;

    private AdRequest() {
    }

    /** Stand-in only: answers a load as set above, on the main thread. */
    public static void answerLoad(final Runnable loaded, final FailListener failed) {
        if (standInNoAnswer) {
            return;
        }
        final Integer error = standInLoadError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    loaded.run();
                } else {
                    failed.failed(error);
                }
            }
        });
    }

    public interface FailListener {
        void failed(int errorCode);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Every setting is ignored here, so requests carry no extras, test devices, birthday, gender
     * or child tag.
     */
    public static final class Builder {
        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
