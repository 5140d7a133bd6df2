// Stand-in for the net.ser1.stomp listener interface (no registry serves it), written here from its
// callers.
package net.ser1.stomp;

import java.util.Map;

/**
 * Receives what a Client hands on: the MESSAGE frames of a subscription, or ERROR frames.
 */
public interface Listener
{
   void message(Map headers, String body);
}
