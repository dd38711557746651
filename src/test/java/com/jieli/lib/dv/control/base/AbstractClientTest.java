package com.jieli.lib.dv.control.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jieli.lib.dv.control.player.JlLibLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** loadLibrariesOnce loads the player's seven libraries through the caller's loader once, and again after a failure. */
public class AbstractClientTest {

    @Test
    public void loadsOnceAndAgainAfterAFailure() {
        // the only test calling loadLibrariesOnce: its loaded flag is static
        final List<String> loaded = new ArrayList<String>();
        try {
            AbstractClient.loadLibrariesOnce(new JlLibLoader() {
                @Override
                public void loadLibrary(String name) {
                    loaded.add(name);
                    if (name.equals("jl_mov")) throw new UnsatisfiedLinkError(name);
                }
            });
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        loaded.clear();
        JlLibLoader recording = new JlLibLoader() {
            @Override
            public void loadLibrary(String name) {
                loaded.add(name);
            }
        };
        AbstractClient.loadLibrariesOnce(recording);
        AbstractClient.loadLibrariesOnce(recording);
        assertEquals("[jl_queue, jl_rtp, jl_streamer, jl_mov, jl_avi, jl_gps, jl_player]", loaded.toString());
    }
}
