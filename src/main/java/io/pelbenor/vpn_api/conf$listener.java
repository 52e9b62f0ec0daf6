/*
 * Listener type for conf that adds nothing to set_strict$listener.
 */
package io.pelbenor.vpn_api;

public abstract class conf$listener extends set_strict$listener
{
}
