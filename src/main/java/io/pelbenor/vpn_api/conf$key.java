/*
 * Names configuration keys; each key registers itself in s_register, and a later key with the same
 * name replaces the earlier one.
 */
package io.pelbenor.vpn_api;

import java.util.HashMap;
import java.util.Map;

public
class conf$key
{
    static final Map<String, conf$key> s_register = new HashMap<>();
    private final String m_name;
    conf$key(String name)
    { m_name = name; s_register.put(m_name, this); }
    @Override public String toString(){ return m_name; }
}
