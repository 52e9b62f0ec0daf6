package io.pelbenor.vpn_api;

/**
 * Told of each change to the settings of the set_strict that it is registered on.
 */
public abstract class set_strict$listener
{
    /**
     * key is what resolve_key gives for the changed name.
     */
    public abstract void on_changed(Object key);
}
