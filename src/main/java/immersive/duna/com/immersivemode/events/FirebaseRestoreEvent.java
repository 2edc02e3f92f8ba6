/*
 * Declares an empty class whose only meaning comes from its type.
 */
package immersive.duna.com.immersivemode.events;

public class FirebaseRestoreEvent {
}
