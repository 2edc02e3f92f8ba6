/*
 * Wraps a single int state supplied at construction in a public field.
 */
package immersive.duna.com.immersivemode.events;

public class RadioButtonsEvent {
    public int state;

    public RadioButtonsEvent(int state) {
        this.state = state;
    }
}
