package jpos.basscom.cache;

/** Answers the searches and queries that ToServ posts for the till. */
public interface IISSearchProvider
{
  /**
   * @param cookie the session cookie to send, replaced by the one the answer sets
   * @return 1 when answered (the answer in sReturn), 0 when it could not be
   */
  int search(String action, String data, StringBuffer sReturn, StringBuffer cookie);
}
