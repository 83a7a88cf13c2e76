package jpos.basscom.cache;

import java.sql.Connection;

/** Gives the search fields the cache definitions (CACHE tables) of the member. */
public class Cacher
{
  private final CacheProvider provider;

  public Cacher(long memidx, Connection conn)
  {
    // The provider is made once, for this member and connection.
    provider = new CacheProvider(memidx, conn);
  }

  public CacheProvider getCProvider()
  {
    return provider;
  }
}
