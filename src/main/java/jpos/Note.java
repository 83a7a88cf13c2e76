package jpos;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import org.jdom.Element;

/**A logged item linked to an item in some other table.
 *<br>A {@link jpos.Reference} is an additional identifier to distinguish this note from others (which may also be linked to some other table record).
 *<br>It may have Notes (text) which gives more detail of the note.
 *<br>Most of this class maintains the AP21LOG record, and may create and/or update a corresponding BLOBTEXT record.
 */
public class Note {
  /**The IDX of the AP21LOG record.
   */
  public long nLogidx = 0;
  /**The note type.
   */
  public NoteType noteType;
  /**An additional identifier; may be null.
   */
  public Reference ref;
  /**The Notes (text), from the BLOBTEXT to which the AP21LOG record is linked (BLOBIDX = NOTES_BLOBIDX).
   */
  public String sNotes;
  /**The date the note was created, as read from AP21LOG.LOG_DATE.
   */
  public Timestamp dCreated;
  /**
   * 0 means the BLOBTEXT key is not known yet. db_save then reads it from AP21LOG before updating.
   */
  private long nBlobidx;
  /**
   * Resolved on the first db_save from REFCODE and REFOBJ, then reused for later saves.
   */
  private String sFromTable;
  public StyleLine styleParent;
  private StoreParams sParams;
  /**
   * A value of -1 makes db_save look up the owner before writing.
   */
  private long memidx;
  private String loginName;

  /**Create a Note based on a pre-determined type,and member (owner).
   * @param npLogidx The AP21LOG.LOGIDX of the note.
   * @param pType The predefined note type (the note Object).
   * @param pMember The note owner - creator.
   * @param pRef Reference data linked to the note, if any.
   * @param spNotes The note text stored in BLOBTEXT.
   * @param dpCreated Timestamp of the creation.
   * @param npBlobidx The BLOBTEXT.BLOBIDX of the note text.
   * @param psParams A class to hold the connection parameters.
   */
  public Note(long npLogidx, NoteType pType, User pMember, Reference pRef, String spNotes, Timestamp dpCreated, long npBlobidx, StoreParams psParams) {
    sParams = psParams;
    nLogidx = npLogidx;
    noteType = pType;
    ref = pRef;
    sNotes = spNotes;
    dCreated = dpCreated;
    nBlobidx = npBlobidx;
    memidx = pMember.getMemidx();
    loginName = pMember.getLoginName();
  }

  /**Create a Note from an AP21LOG record XML extract.
   * @param noteXml The XML extract
   * @param pnoteTypes The pre-defined Note types (the Objects), one of which matches the AP21LOG.typeidx
   * @return The Note initialised from the XML
   */
  public static Note createNote(Element noteXml, Vector<NoteType> pnoteTypes) {
    long logidx = XMLUtils.getLongValue(noteXml,"logidx");
    NoteType noteType = null;
    User user = null;
    for (int j = 0; j < pnoteTypes.size(); j++) {
      // The XML typeidx is matched against NoteType.nRcidx, and the first match wins. When there
      // is no match, null is returned, so callers must handle null.
      if (pnoteTypes.elementAt(j).nRcidx == XMLUtils.getLongValue(noteXml,"typeidx")) {
        noteType = pnoteTypes.elementAt(j);
        break;
      }
    }
    if (noteType == null) return null;

    long memidx = XMLUtils.getLongValue(noteXml,"memidx");
    // A memidx of 0 gives a User built without an idx. getNotes leaves the attribute out when the
    // column is null.
    if (memidx != 0){
      user = new User(memidx,SP.sParams);
    }
    else{
      user = new User(SP.sParams);
    }
    Reference ref = null;
    long rcidx = XMLUtils.getLongValue(noteXml,"rcidx");
    if (rcidx != 0){
      ref = new Reference(rcidx);
    }
    // Expects the Timestamp.valueOf format, which getNotes produces with Timestamp.toString(). A
    // missing log_date attribute throws NullPointerException.
    Timestamp createdDate = Timestamp.valueOf(noteXml.getAttribute("log_date").getValue());
    // The blob key is passed as 0, so saving this note later reads NOTES_BLOBIDX from AP21LOG.
    return new Note(logidx, noteType, user, ref, noteXml.getText(),createdDate, 0,SP.sParams);
  }

  /**Save the Note to the AP21LOG table.
   *<br>It may also create or update the BLOBTEXT
   * referenced from AP21LOG.NOTES_BLOBIDX
   */
  public void db_save()throws SQLException {
    long nLinkidx;
    String sRcidx;
    // A note without a Reference stores NULL in AP21LOG.RCIDX.
    if (ref == null) {
      sRcidx = "null";
    }
    else {
      sRcidx = String.valueOf(ref.getIdx());
    }
        // The table is found through the note type's REFCODE.LINKIDX and then REFOBJ.TABLE_NAME.
        // If either query returns no row, sFromTable stays null.
        if (sFromTable == null){
              SqlQuery sql = new SqlQuery(sParams.conn, "SELECT LINKIDX FROM REFCODE WHERE RCIDX = " + noteType.nRcidx);
              try{
                      if (sql.next()) {
                        nLinkidx = sql.getLong(1);
                        SqlQuery sql2 = new SqlQuery(sParams.conn, "SELECT TABLE_NAME FROM REFOBJ WHERE TBLIDX = " + nLinkidx);
                        try{
                              if (sql2.next()) {
                                sFromTable = sql2.getString(1);
                              }
                        }finally{
                              if(sql2 != null){
                                    sql2.close();
                              }
                        }                      
                      }
              }finally{
                    if(sql != null){
                        sql.close();
                    }
              }
        }
      // For RET_TRANH the owner is the header's MEMBER_GENERATEDIDX, keyed by the note type's key
      // idx. Any other table, or a missing header row, gives 1001.
      if (this.memidx == -1) {
      //get the person memidx

        if (this.sFromTable.toUpperCase().equals("RET_TRANH")) {
            SqlQuery sql = new SqlQuery(sParams.conn, "SELECT MEMBER_GENERATEDIDX FROM RET_TRANH WHERE VHIDX = " + noteType.getKeyIdx());
            try{
                  if (sql.next()) this.memidx = sql.getLong(1);
                  else this.memidx = 1001;
            }finally{
                  if(sql != null){
                        sql.close();
                  }
            }
      }
      else {
            this.memidx = 1001;
      }
    }

    //ensure the BLOBTEXT exists and contains the current text
    if (nLogidx == 0 ){
      Statement stmt = sParams.getStmt();
      try{
            nBlobidx = sParams.nextVal("XBLOBTEXT")*-1;
            stmt.executeUpdate("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT) VALUES (" + nBlobidx + "," + PosUtils.StringToSqlString(sNotes)+")");
            nLogidx = sParams.nextVal("XAP21LOG")*-1;
            stmt.executeUpdate("INSERT INTO AP21LOG(LOGIDX, TYPEIDX, RCIDX, NOTES_BLOBIDX, MEMIDX, LOG_DATE, FROM_TABLE, FROMIDX, HO_OR_POS) VALUES ("
                               + nLogidx + ", "
                               + noteType.nRcidx +","
                               + sRcidx + ","
                                            + nBlobidx + ","
                               + memidx
                               +",CURRENT_TIMESTAMP, " 
                               + PosUtils.StringToSqlString(sFromTable) + ", "
                               + noteType.getKeyIdx() +", "
                               + (noteType.bKeyidxLocal ? 0 : 1)
                               + ")");
            sParams.yTabInsert("AP21LOG", "LOGIDX", "" + nLogidx);
      }finally{
            if(stmt != null){
                  stmt.close();
            }
      }
    }
    else {
      if (nBlobidx == 0) {
        SqlQuery sqlBlob = new SqlQuery(sParams.conn, "SELECT NOTES_BLOBIDX FROM AP21LOG WHERE LOGIDX = " + nLogidx);
        try{
              if (sqlBlob.next()) nBlobidx = sqlBlob.getLong(1);
        }finally{
              sqlBlob.close();
        }
      }
      Statement stmt = sParams.getStmt();
      try{
	        stmt.executeUpdate("UPDATE BLOBTEXT SET BLOBTEXT = " + PosUtils.StringToSqlString(sNotes) + " WHERE BLOBIDX = " + nBlobidx);
		// LOG_DATE is reset to now on every save, so getNotes orders by the last save, not by
		// creation.
		stmt.executeUpdate("UPDATE AP21LOG SET " +
	                                       "TYPEIDX = "+noteType.nRcidx+", " +
	                                       "RCIDX = " + sRcidx+ ", " +
	                                       "MEMIDX = " + memidx+ ", " +
	                                       "LOG_DATE = CURRENT_TIMESTAMP , " +
	                                       "FROMIDX = "+noteType.getKeyIdx()+", " +
	                                       "FROM_TABLE = " + PosUtils.StringToSqlString(sFromTable) + " " +
	                                       "WHERE LOGIDX = " + nLogidx);
	        sParams.yTabInsert("AP21LOG", "LOGIDX", "" + nLogidx); 
      }finally{
            if(stmt != null){
                  stmt.close();
            }
      }
    }
  }

  /**Get a Vector of note elements connected to the specified referring table record.
   * @param objectIdx The IDX
   * @param tblName The referring table
   * @param con The connection
   */
  public static Vector<Element> getNotes(long objectIdx,String tblName, Connection con){
    // Returns an empty vector when nothing matches or when the query fails. Failures are only
    // logged.
    Vector<Element> notes = new Vector<Element>();
    try{
      SqlQuery sql = new SqlQuery(con,"SELECT L.LOGIDX, L.RCIDX, " +
                                     "L.MEMIDX, L.TYPEIDX, L.LOG_DATE, " +
                                     "B.BLOBTEXT FROM AP21LOG L "+
                                     "LEFT JOIN BLOBTEXT B "+
                                     "ON L.NOTES_BLOBIDX = B.BLOBIDX "+
                                     "WHERE L.FROMIDX = " + objectIdx + " " +
                                     "AND UPPER(L.FROM_TABLE) = " + PosUtils.StringToSqlString(tblName) + " " +
                                     "AND L.\"ACTIVE\" = 1 "+
                                     "ORDER BY L.LOG_DATE DESC");
      try{
        while (sql.next()) {
          Element note = new Element("note");
          note.setAttribute("logidx",sql.getString(1));
          if (sql.getString(2)!= null) note.setAttribute("rcidx",sql.getString(2));
          if (sql.getString(3)!= null) note.setAttribute("memidx",sql.getString(3));
          note.setAttribute("typeidx",sql.getString(4));
          // Timestamp.toString() output is what createNote parses back with Timestamp.valueOf.
          note.setAttribute("log_date",sql.getTimestamp(5).toString());
          if (sql.getString(6)!= null) note.setText(sql.getString(6));
          notes.add(note);
        }
      }finally{
            if(sql != null){
                  sql.close();
            }
      }
    }catch(SQLException e){
      PosUtils.logError(e);
    }
    return notes;
  }

  public String toString() {
    return StringUtils.nullToEmpty(sNotes);
  }

  public NoteType getNoteType(){
    return noteType;
  }

  public String getLoginName() {
    return loginName;
  }
}
