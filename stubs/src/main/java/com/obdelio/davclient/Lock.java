/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). A write lock on a resource, as granted by LOCK or listed by the lockdiscovery property.
 */
package com.obdelio.davclient;

public final class Lock
{
    /** The path of the locked resource on the server. */
    public final String resource;
    public final boolean isShared;
    public final boolean isDeep;
    /** Null when unknown. */
    public final String owner;
    /** The lock token; null when the server did not show it. */
    public final String token;
    private final int timeout;

    public Lock(String resource, boolean isShared, boolean isDeep, String owner, String token,
                int timeout)
    {
        this.resource = resource;
        this.isShared = isShared;
        this.isDeep = isDeep;
        this.owner = owner;
        this.token = token;
        this.timeout = timeout;
    }

    /**
     * Returns the seconds the lock lasts as the server gave them; -1 means no limit.
     */
    public int getTimeout()
    {
        return timeout;
    }

    @Override
    public String toString()
    {
        return (isShared ? "shared" : "exclusive") + " lock on " + resource +
            (isDeep ? " (deep)" : "") + ", owner=" + owner + ", timeout=" +
            ((timeout < 0) ? "infinite" : timeout + "s") + ", token=" + token;
    }
}
