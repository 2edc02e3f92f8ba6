/*
 * Callback contract that adds delivery of an album list to the base success flag.
 */
package immersive.duna.com.immersivemode.util.callbacks;

import java.util.List;

public interface IAlbumsCallback extends IBaseCallback{
    void onReceivedAlbums(List<String> albums);
}
