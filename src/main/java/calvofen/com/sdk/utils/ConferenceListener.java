/*
 * Callback for a newly created conference id; it answers with a promise of success.
 */
package calvofen.com.sdk.utils;

import eu.codlab.simplepromise.Promise;

public interface ConferenceListener {
    Promise<Boolean> onCreationSuccess(String conference_id);
}
