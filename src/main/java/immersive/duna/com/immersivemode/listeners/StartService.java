/*
 * Declares an empty public class with no declared members.
 */
package immersive.duna.com.immersivemode.listeners;

public class StartService {
}
