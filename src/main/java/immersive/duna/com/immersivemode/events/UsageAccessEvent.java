/*
 * Wraps one boolean, hasUsagePermission, supplied at construction in a public field.
 */
package immersive.duna.com.immersivemode.events;

public class UsageAccessEvent {
    public boolean hasUsagePermission;

    public UsageAccessEvent(boolean hasUsagePermission) {
        this.hasUsagePermission = hasUsagePermission;
    }
}
