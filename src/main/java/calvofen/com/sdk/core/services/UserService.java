/*
 * Asks the server for the user's upload token and saves it to CalvofenPreferences. No conference
 * is needed, so it still works after a reset.
 */
package calvofen.com.sdk.core.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenHttp;
import calvofen.com.sdk.core.CalvofenSdkTemplate;
import calvofen.com.sdk.core.preferences.CalvofenPreferences;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.Solver;

public class UserService extends AbstractCalvofenService {
    public UserService(CalvofenSdkTemplate<?> sdk) {
        super(sdk);
    }

    /**
     * Fetches the upload token and keeps it in the preferences
     */
    public void getUploadToken() {
        // The value under key uploadToken is saved, so a reply without that key stores null. A
        // rejected request leaves the stored token unchanged.
        CalvofenHttp.send(getApi().uploadToken()).then(new PromiseExec<Map<String, String>, Object>() {
            @Override
            public void onCall(@Nullable Map<String, String> result, @NonNull Solver<Object> solver) {
                CalvofenPreferences.setUploadToken(result.get("uploadToken"));
            }
        });
    }
}
