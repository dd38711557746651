/* Stand-in for the camera SDK's abstract stream client (no registry serves that SDK): only the
 * members IMovStream overrides. */
package com.jieli.lib.dv.control.player;

public abstract class IStreamClient {
    protected abstract boolean create(int socketType, String host);

    protected abstract boolean close();

    protected abstract void onStateChanged(int status);

    protected abstract void onError(int errorCode, String msg);
}
