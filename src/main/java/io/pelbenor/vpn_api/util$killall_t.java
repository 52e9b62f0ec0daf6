package io.pelbenor.vpn_api;

/**
 * Outcome of util.killall: the signal was sent, no such process runs, the process belongs to
 * another uid, or sending failed.
 */
enum util$killall_t
{
    KILLED,
    NOT_FOUND,
    UID_MISMATCH,
    FAILED
}
