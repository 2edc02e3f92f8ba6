/*
 * Pairs two strings, sku and price, given at construction in that order.
 */
package immersive.duna.com.immersivemode.events;

public class SkuDetailsEvent {
    public String sku;
    public String price;

    public SkuDetailsEvent(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }
}
