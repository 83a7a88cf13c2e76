package jpos;

import java.util.Vector;

import jpos.basscom.utils.Utils;

public class NoteType {
  /**
   * REFOBJ.TBLIDX values. FrWithDrawal.notesSet tests for 23, which equals OBJ_RET_TRANH.
   */
  public static final int OBJ_RET_TRANH = 23;
  public static final int OBJ_RET_TRAND = 315;
  public static final int OBJ_PERSON = 12;
  public static final int OBJ_CUST = 3;
  long nRcidx;
  String sName;
  String sExtend;
  long nRgidx;
  String sRefGrp;
  boolean bMandatory;
  boolean bNotes;
  String sMessage;
  boolean bConfirm;
  String sMasterTable;
  String sDetailTable;
  long nActive;
  private long nKeyidx;
  /**
   * Defaults to true, so a new note gets HO_OR_POS 0 unless setKeyIdx says otherwise.
   */
  boolean bKeyidxLocal = true;
  private long nTblidx;
  String sObjectName;

  public NoteType(long npRcidx,
                  String spName,
                  long npActive) {
    nRcidx = npRcidx;
    sName = spName;
    nActive = npActive;
  }

  public NoteType(long npRcidx,
                  String spName,
                  long npActive,
                  long npRgidx,
                  String spRefGrp) {
    nRcidx = npRcidx;
    sName = spName;
    nActive = npActive;
    nRgidx = npRgidx;
    sRefGrp = spRefGrp;
  }

  public String toString(){
    return "("+sObjectName +") "+sName;
  }

  /**Return a set of NoteTypes for the table.
   * Initialised for npKeyidx.
   * Each NoteType will be added to vpNotePublicTypes.
   * @param vpNotePublicTypes A Vector to hold the created NoteTypes.
   * @param npTblidx REFOBJ.TBLIDX The table (object) for which NoteTypes are required. 
   * @param npKeyidx IDX into table npTblidx.
   * @param sParams The connection parameters.
   * @return int The number of NoteTypes places into vpNotePublicTypes.
   */
  public static int readNoteTypes(Vector<NoteType> vpNotePublicTypes, long npTblidx, long npKeyidx, StoreParams sParams) {
    NoteType myNoteType;
    SqlQuery sql;
    int nNotetypes = 0;
    try {

      // Only active note types of group 212 that are linked to npTblidx are read, sorted by name.
      sql = new SqlQuery(sParams.conn,
                                 "SELECT R.RCIDX, R.NAME, " +
                                 "R.\"ACTIVE\", R.\"EXTEND\", " +
                                 "O.TABLE_NAME, O.TBLNAME " +
                                 "FROM REFCODE R, REFOBJ O WHERE R.RGIDX = 212 " + //Notes rgidx
                                 "AND R.LINKIDX = "  + npTblidx + " " +
                                             "AND R.LINKIDX = O.TBLIDX " +
                                 "AND R.\"ACTIVE\" = 1 " +
                                 " ORDER BY R.NAME");
      try{
            while (sql.next()) {
              myNoteType = new NoteType(sql.getLong(1), sql.getString(2), (sql.getLong(3)));
              myNoteType.sExtend = sql.getString(4);
              myNoteType.sMasterTable = sql.getString(5);
              myNoteType.sObjectName = sql.getString(6);
              String[] saOuter = new String[5];
              String[] saTokens = new String[20];
              // Only the first ":~" segment of EXTEND is used, split on "@". Token 1 gives nRgidx,
              // and tokens 2, 3 and 5 are flags that are true only when exactly "1". Token 4 is
              // the message, and token 0 is not read.
              Utils.stringTokenize(myNoteType.sExtend, ":~", saOuter);
              Utils.stringTokenize(saOuter[0], "@", saTokens);
              myNoteType.nRgidx = PosUtils.longVal(saTokens[1]);
              myNoteType.bMandatory = "1".equals(saTokens[2]);
              myNoteType.bNotes = "1".equals(saTokens[3]);
              myNoteType.sMessage = saTokens[4];
              myNoteType.bConfirm = "1".equals(saTokens[5]);
              // Every type read here gets the same key idx and table.
              myNoteType.nKeyidx = npKeyidx;
              myNoteType.nTblidx = npTblidx;
              // Types are appended to the caller's vector and never cleared. On an exception, the
              // types already added remain, and the count reflects them.
              vpNotePublicTypes.add(myNoteType);
              ++nNotetypes;
            }
      }finally{
            if(sql != null){
                  sql.close();
            }
      }
    }
    catch (Exception e) {
      PosUtils.logError(e);
    }
    return (nNotetypes);
  }

  /**Set the IDX to which this class instance is linked (the note owner), and whether that IDX is local.
   */
  public void setKeyIdx(long key, boolean isLocalKey) {
    // isLocalKey sets AP21LOG.HO_OR_POS when the note is inserted: true gives 0, false gives 1.
    nKeyidx = key;
    bKeyidxLocal = isLocalKey;
  }

  /**Get the IDX to which this class instance is linked (the note owner).
   */
  public long getKeyIdx() {
    return nKeyidx;
  }

  public long getTblidx(){
    return nTblidx;
  }

  public void setTblidx(long tblidx){
    nTblidx = tblidx;
  }

}
