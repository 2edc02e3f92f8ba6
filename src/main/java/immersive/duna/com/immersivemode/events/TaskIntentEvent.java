package immersive.duna.com.immersivemode.events;

import android.content.Intent;

public class TaskIntentEvent {
    public Intent inte;

    public TaskIntentEvent(Intent inte) {
        this.inte = inte;
    }
}
