/* Stand-in for the scope vendor's device SDK (no registry serves it): the outcome of sending one command. */
package com.jieli.lib.dv.control.connect.response;

/** Code 1: the command went out to the device; 0: it could not be sent. */
public interface SendResponse {
    void onResponse(Integer code);
}
