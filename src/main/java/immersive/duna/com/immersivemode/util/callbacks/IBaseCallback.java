/*
 * Base callback contract that reports, through one boolean, whether an operation succeeded.
 */
package immersive.duna.com.immersivemode.util.callbacks;

public interface IBaseCallback {
    void onSuccess(boolean isSuccess);
}
