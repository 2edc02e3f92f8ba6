/*
 * Wraps an Android Intent supplied at construction in a public field.
 */
package immersive.duna.com.immersivemode.events;

import android.content.Intent;

public class TaskIntentEvent {
    public Intent intent;

    public TaskIntentEvent(Intent intent) {
        this.intent = intent;
    }
}
