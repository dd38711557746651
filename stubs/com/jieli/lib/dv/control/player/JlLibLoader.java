/* Stand-in for the camera SDK's library-loader interface (no registry serves that SDK): the one
 * method AbstractClient.loadLibrariesOnce calls. */
package com.jieli.lib.dv.control.player;

public interface JlLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
