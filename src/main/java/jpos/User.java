/*
 * Represents the staff member using a till. It logs a member in against the MEMBER and PERSON
 * tables, keeps their ids and names, and answers permission questions for that member id.
 * attemptLogin fills the fields and sets hasLoginSec, isLoggedIn needs both a member id other than
 * -1 and that flag, and invalidate clears them. Clocking on or off writes a RET_TRANH row inside a
 * transaction and points MEMBER.CLOCKEDON at that row or at 0, while the clockedOn field tracks
 * the same state in memory. The training flag, worked out after a successful login, changes how
 * those clock rows are written.
 */
package jpos;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.StringTokenizer;

import jpos.basscom.utils.Utils;

public class User
{
    /**
     * Records the flag passed to the last attemptLogin call, and invalidate clears it; nothing
     * here uses it to choose how the member is checked.
     */
    private boolean fingerprintLogin = false;

    //Use these for holding the logged in user parameters
    private long nMemidx = -1, nPeridx = -1;
    /**
     * sMemPass holds the password exactly as typed at login, not the encrypted value compared with
     * MEMPWD.
     */
    private String sMemName, sMemPass, sPerFirstName, sPerSurName;
    /**
     * Null means not clocked on. After login it holds TRAND of the RET_TRANH row that
     * MEMBER.CLOCKEDON points at, which the LEFT JOIN makes null when no row matches.
     */
    private Timestamp clockedOn = null;
    /**
     * Set by login when the member belongs to one of the configured clock-on workgroups;
     * requireClockOn combines it with clockedOn.
     */
    private boolean requireClockon = false;
    private boolean trainingUser = false;
    
    /**
     * Supplies the connection, the extra PERSON filter for login, sequences, docket numbers and
     * the training-user list.
     */
    StoreParams sParams;
    /**
     * Comes from the seventh column of the login query; a matched member without it is not logged
     * in.
     */
    private boolean hasLoginSec = false;

    public User(StoreParams psParams)
    {
        sParams = psParams;
    }

    /**
     * Builds a user without any query; hasLoginSec stays false, so isLoggedIn returns false until
     * attemptLogin succeeds.
     */
    public User(long pmemidx, long pperidx, String pmemName, String pperFirstName, String pperSurname, Timestamp pclockedOn, StoreParams psParams)
    {
        sParams = psParams;
        nMemidx = pmemidx;
        nPeridx = pperidx;
        sMemName = pmemName;
        sPerFirstName = pperFirstName;
        sPerSurName = pperSurname;
        clockedOn = pclockedOn;
    }

    /**
     * Loads the person id and names for an active member; if no row matches or the query fails,
     * nPeridx stays -1 and the names stay null, while nMemidx keeps the given value.
     */
    public User(long pMemIdx, StoreParams psParams)
    {
        nMemidx = pMemIdx;
        sParams = psParams;
        try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT PERIDX, MEMNAME, FIRSTNAME, SURNAME FROM MEMBER, PERSON WHERE MEMBER.\"ACTIVE\" = 1 AND MEMBER.MEMIDX = PERSON.MEMIDX AND MEMBER.MEMIDX = " + nMemidx ))
        {
            if(sql.next())
            {
                nPeridx = sql.getLong(1);
                sMemName = sql.getString(2);
                sPerFirstName = sql.getString(3);
                sPerSurName = sql.getString(4);
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }
    
    public boolean isFingerprintLogin()
    {
    	return fingerprintLogin;
    }
	
    /**
     * Passes isPassPol as false, so the password is compared whenever passRequired is true.
     */
    public boolean attemptLogin(String pMemName, String pass, long secidx, boolean passRequired, boolean fingerprintLogin)
    {
        return attemptLogin(pMemName, pass, secidx, passRequired, fingerprintLogin, false);
    }

    /**
     * Returns true only when an active member row matches the name case-insensitively, the
     * password check passes or is skipped, and the security column reads true. A matched member
     * who lacks that security still gets ids and names filled in, but the call returns false and
     * isLoggedIn stays false.
     */
    public boolean attemptLogin(String pMemName, String pass, long secidx, boolean passRequired, boolean fingerprintLogin, boolean isPassPol)
    {
        // The id is reset first so a failed or empty attempt never leaves an earlier member id in
        // place; names and clockedOn are not reset here.
        nMemidx = -1;
        boolean canLogin = false;
        this.fingerprintLogin = fingerprintLogin;
        if(pMemName != null && !pMemName.equals(""))
        {
            boolean retval = false;
            try
            {
                String select = null;
                // With secidx 0 the query selects a constant 1 as the security column, so any
                // matching member passes. Otherwise the member's groups are left-joined to GRPSEC
                // for that secidx, and sorting by COALESCE(READ,0) descending puts the best grant
                // first. For example, groups giving READ 0 and 1 yield the row with 1, which is
                // the only row read.
                if (secidx == 0) 
                {
                    select = "SELECT COALESCE(M.MEMPWD, ''), M.MEMIDX, P.PERIDX, H.TRAND, COALESCE(P.FIRSTNAME, ''), COALESCE(P.SURNAME, ''), 1, M.MEMNAME FROM MEMBER M LEFT JOIN RET_TRANH H ON M.CLOCKEDON = H.VHIDX, PERSON P " +
                    "WHERE M.\"ACTIVE\" = 1 AND M.MEMIDX = P.MEMIDX AND UPPER(M.MEMNAME) = " + PosUtils.StringToSqlString(pMemName.toUpperCase()) + " " + sParams.sWhseRefSecWherePERSON;
                }
                else
                {
                    select = "SELECT COALESCE(M.MEMPWD, ''), M.MEMIDX, P.PERIDX, H.TRAND, COALESCE(P.FIRSTNAME, ''), COALESCE(P.SURNAME, ''), GS.\"READ\", M.MEMNAME FROM PERSON P, MEMBER M LEFT JOIN RET_TRANH H ON M.CLOCKEDON = H.VHIDX LEFT JOIN GRPMEM " +
                    "G ON G.MEMIDX = M.MEMIDX LEFT JOIN GRPSEC GS ON GS.GRPIDX = G.GRPIDX AND GS.SECIDX =" + secidx + " WHERE M.\"ACTIVE\" = 1 AND M.MEMIDX = P.MEMIDX AND UPPER(M.MEMNAME) = " +
                    PosUtils.StringToSqlString(pMemName.toUpperCase()) + " " + sParams.sWhseRefSecWherePERSON + " ORDER BY COALESCE(GS.\"READ\",0) DESC";
                }
                try(SqlQuery sql = new SqlQuery(sParams.conn, select))
                {
                    // With isPassPol true, the first matching row is accepted without comparing
                    // any password.
                    if (isPassPol)
                    {
                        if (sql.next())
                        {
                            canLogin = true;
                        }
                    }
                    else if(sql.next() && (!passRequired || Utils.encrypt(pass.toUpperCase()).equals(sql.getString(1))))
                    {
                        // Reached when a row exists and either passRequired is false or the
                        // encrypted upper-cased password equals the stored MEMPWD, which is
                        // coalesced to ''. sql.next() is evaluated first, so the password is only
                        // looked at once a row is found.
                        canLogin = true;
                    }
                    if(canLogin)
                    {
                        nMemidx = sql.getLong(2);
                        nPeridx = sql.getLong(3);
                        sPerFirstName = sql.getString(5);
                        sPerSurName = sql.getString(6);
                        sMemName = sql.getString(8);
                        sMemPass = pass;
                        hasLoginSec = PosUtils.booleanVal(sql.getString(7));
                        if(hasLoginSec)
                        {
                            retval = true;
                            // TRAND of the linked RET_TRANH row; a null here makes clockedOn()
                            // report not clocked on.
                            clockedOn = sql.getTimestamp(4);
                            requireClockon = false;
                            // The workgroup ids are joined with commas into the IN list; an empty
                            // setting skips the query and requireClockon stays false.
                            if(SignInSettings.getInstance().getClockOnWorkgroups().size() > 0)
                            {
                                String groupList = String.join(",", SignInSettings.getInstance().getClockOnWorkgroups());
                                try(SqlQuery sqlGroups = new SqlQuery(sParams.conn, "SELECT 1 FROM GRPMEM WHERE GRPIDX IN (" + groupList + ") AND MEMIDX =" + nMemidx))
                                {
                                    if(sqlGroups.next())
                                    {
                                        requireClockon = true;
                                    }
                                }
                            }
                            // Must run after nMemidx is set, because it matches that id against
                            // the training list.
                            checkAndSetTrainingUser();
                        }
                    }
                    else
                    {
                        // Clears the id and flags only; names, password and clockedOn from an
                        // earlier login remain.
                        invalidate();
                    }
                }
            }
            catch(Exception e)
            {
                PosUtils.logError(e);
            }
            // retval becomes true only on the hasLoginSec branch; an exception is logged and gives
            // false, leaving any fields set before it.
            return retval;
        }
        return false;
    }

    /**
     * Any of these resets makes isLoggedIn return false.
     */
    public void invalidate()
    {
        nMemidx = -1;
        nPeridx = -1;
        trainingUser = false;
        hasLoginSec = false;
        fingerprintLogin = false;
    }

    public boolean isLoggedIn()
    {
        if(nMemidx != -1 && hasLoginSec)
        {
            return true;
        }
        return false;
    }

    /**
     * Passes the stored member id, which is -1 when nobody is logged in.
     */
    public boolean hasSecurity(PosFrame parent, long secidx, int secLevel, boolean overridable, Security.OverrideUser overrideUser)
    {
        return Security.hasSecurity(parent, secidx, nMemidx, secLevel, overridable, overrideUser);
    }

    public boolean hasSecurity(long secidx, int secLevel) 
    {
        return Security.hasSecurity(secidx, nMemidx, secLevel);
    }

    public boolean[] getSecurity(long secidx)
    {
        return Security.getSecurity(secidx, nMemidx);
    }

    /**
     * Finds the reference group that owns the code and then applies the full check below.
     */
    public boolean hasRefSec(long rcidx)
    {
        long rgidx;
        boolean bRet = false;

        //We need to get the group idx from the reference code
        rgidx = new Reference(rcidx).getGroupIdx();
        bRet = hasRefSec(rgidx, rcidx);
        return bRet;
    }

    /**
     * Checks run in order and the first match grants access: group security off, default security
     * for all groups, default security for this group, then REFSEC rows. The statement is reused,
     * with each result set closed before the next query. A SQL failure is logged and gives false.
     */
    public boolean hasRefSec(long rgidx, long rcidx)
    {
        try(Statement stmt = sParams.getStmt())
        {
            //Check whether the reference group of this code has security enabled
            try(ResultSet rsGrp = stmt.executeQuery("SELECT G.RGIDX, G.SECENABLE FROM REFGRP G, REFCODE R WHERE R.RGIDX = G.RGIDX AND R.RCIDX = " + rcidx))
            {
                // The group is found through rcidx, not rgidx; if no row matches, the method goes
                // on to the membership checks instead of granting access.
                if(rsGrp.next() && !PosUtils.booleanVal(rsGrp.getInt(2)))
                {
                    //This reference group has no security, so go no further!
                    return true;
                }
            }
            //Now check whether there is any default security for this user
            try(ResultSet rsDefAll = stmt.executeQuery("SELECT 1 FROM DEFSEC D, GRPMEM G WHERE D.RGIDX_FLAG = -1 AND D.GRPIDX = G.GRPIDX AND G.MEMIDX = " + nMemidx))
            {
                if(rsDefAll.next())
                {
                    return true;
                }
            }
            //Now check whether there is any default security on the supplied reference group for this user
            try(ResultSet rsDefRgn = stmt.executeQuery("SELECT 1 FROM DEFSEC D, GRPMEM G WHERE D.RGIDX_FLAG = " + rgidx + " AND D.RCIDX_FLAG = -1 AND D.GRPIDX = G.GRPIDX AND G.MEMIDX = " + nMemidx))
            {
                if(rsDefRgn.next())
                {
                    return true;
                }
            }
            //Now check whether the user is part of a group which has security on this reference group, without any reference items configured.
            if(rcidx == 0)
            {
                // With no code given, only REFSEC rows for this group whose RCIDX is null count.
                try(ResultSet rsNoRc = stmt.executeQuery("SELECT 1 FROM REFSEC R, GRPMEM G WHERE R.GRPIDX = G.GRPIDX AND G.MEMIDX = " + nMemidx  + " AND R.RGIDX = " + rgidx + " AND RCIDX IS NULL"))
                {
                    if(rsNoRc.next())
                    {
                        return true;
                    }
                }
            }
            else
            {
                //If there are reference items, just check whether they are in a group the user is a part of!
                try(ResultSet rsRefSec = stmt.executeQuery("SELECT 1 FROM REFSEC R, GRPMEM G WHERE R.GRPIDX = G.GRPIDX AND R.RCIDX = " + rcidx + " AND G.MEMIDX = " + nMemidx))
                {
                    if(rsRefSec.next())
                    {
                        return true;
                    }
                }
            }
        }
        catch(SQLException ex)
        {
            PosUtils.logError(ex);
        }
        return false;
    }

    public boolean clockedOn()
    {
        return clockedOn != null;
    }

    /**
     * Inside one transaction it takes a docket number, inserts a RET_TRANH row with TR_TYPE 543,
     * copies references, registers the row through yTabInsert and points MEMBER.CLOCKEDON at it.
     * currVal after nextVal gives the id of the row just inserted. The in-memory time comes from
     * the local clock, not the database TRAND. A failure in the inserts releases the transaction
     * and logs the error, leaving clockedOn unchanged.
     */
    public void clockOn(String notes, boolean bFingerprint)
    {
    	String sFingerprint = bFingerprint ? "1" : "0";
        try
        {
            PosUtils.startTrans(sParams.conn);
            // Training users get SQL null and use no docket number; others get the next number,
            // padded by padZeroes to width 8.
            String docknum = (trainingUser ? "null" : PosUtils.StringToSqlString(PosUtils.padZeroes(sParams.getNextDocketNum("User.clockOn"), 8)));
            try (Statement stmt = sParams.conn.createStatement())
            {
                // ACTIVE is -1 for training users and 1 otherwise; NOTES2 stores "1" or "0" for
                // fingerprint use.
                stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TILL_NUMBER,  SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, COMPLETE, TRAND, NOTES1, NOTES2, DOCKET_NUMBER, SALE_DATE) VALUES( " + sParams.nextVal("XRET_TRANH") + ", 543, " + (trainingUser ? -1 : 1) + ", " + sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(sParams.tillnum) + ",  " + nPeridx + ", " + nMemidx + ", " + nPeridx + ", " + nMemidx + ", 1, CURRENT_TIMESTAMP, " + PosUtils.StringToSqlString(notes) + ", " + PosUtils.StringToSqlString(sFingerprint) + ", " + docknum + ", " + "TRUNC_DATE(current_timestamp) )");
                Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", sParams.currVal("XRET_TRANH"));
                sParams.yTabInsert("RET_TRANH", "VHIDX",  "" + sParams.currVal("XRET_TRANH"));
                stmt.executeUpdate("UPDATE MEMBER SET CLOCKEDON = " + sParams.currVal("XRET_TRANH") + " WHERE MEMIDX = " + nMemidx);
            }
            clockedOn = new Timestamp((new Date()).getTime());
            PosUtils.endTrans(sParams.conn);
        }
        catch(Exception e)
        {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
        }
    }

    /**
     * Follows the same steps as clockOn with TR_TYPE 544 and sets CLOCKEDON to 0, which the > 0
     * filter in getClockedOnNames treats as clocked off. clockedOn is cleared only after the
     * commit; on failure the method returns early and keeps it.
     */
    public void clockOff(String notes, boolean bFingerprint)
    {
    	String sFingerprint = bFingerprint ? "1" : "0";
        try
        {
            PosUtils.startTrans(sParams.conn);
            String docknum = (trainingUser ? "null" : PosUtils.StringToSqlString(PosUtils.padZeroes(sParams.getNextDocketNum("User.clockOff"), 8)));
            try (Statement stmt = sParams.conn.createStatement())
            {
                stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TILL_NUMBER,  SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, COMPLETE, TRAND, NOTES1, NOTES2, DOCKET_NUMBER, SALE_DATE) VALUES( " + sParams.nextVal("XRET_TRANH") + ", 544, " + (trainingUser ? -1 : 1) + ", " + sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(sParams.tillnum) + ",  " + nPeridx + ", " + nMemidx + ", " + nPeridx + ", " + nMemidx + ", 1, CURRENT_TIMESTAMP, " + PosUtils.StringToSqlString(notes) + ", " + PosUtils.StringToSqlString(sFingerprint) + ", " + docknum + ", " + "TRUNC_DATE(current_timestamp) )");
                Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", sParams.currVal("XRET_TRANH"));
                sParams.yTabInsert("RET_TRANH", "VHIDX",  "" + sParams.currVal("XRET_TRANH"));
                stmt.executeUpdate("UPDATE MEMBER SET CLOCKEDON = 0 WHERE MEMIDX = " + nMemidx);
            }
            PosUtils.endTrans(sParams.conn);
        }
        catch(Exception e)
        {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return;
        }
        clockedOn = null;
    }

    /**
     * True only when login required clocking on and no clock-on time is held.
     */
    public boolean requireClockOn()
    {
        return requireClockon && !clockedOn();
    }

    @Override
    public String toString()
    {
        return getLoginName();
    }

    /**
     * Static, so it uses the shared SP.sParams connection rather than an instance. It lists every
     * member whose CLOCKEDON is above 0, with null counted as 0. The counter puts a line break
     * before names 5, 10, 15 and so on: six names give "A, B, C, D, \nE, F". It returns null when
     * no names are found.
     */
    public static String getClockedOnNames()
    {
        String names = "";
        int nCount = 0;
        try(SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COALESCE(P.FIRSTNAME, ''), COALESCE(P.SURNAME, '') " +
                                                            "FROM MEMBER M, PERSON P " +
                                                            "WHERE COALESCE(M.CLOCKEDON, 0)>0 AND M.MEMIDX = P.MEMIDX"))
        {
            while(sql.next())
            {
                nCount++;
                String sFullName = formatDisplayName(sql.getString(1), sql.getString(2));
                if(names.isEmpty())
                {
                    names = sFullName;
                }
                else
                {
                    //Put in a new line if at 5 people - this should stop the box and the button below expanding too much.
                    names += ", " + ((nCount == 5) ? "\n" : "") + sFullName;
                }
                //Now reset the count
                if(nCount == 5)
                {
                    nCount = 0;
                }
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        return names.length() > 0 ? names : null;
    }

    public Timestamp clockedOnTime()
    {
        return clockedOn;
    }

    /**
     * Also used by toString, so a user prints as the short display name.
     */
    public String getLoginName()
    {
        return formatDisplayName(sPerFirstName, sPerSurName);
    }

    /**
     * Joins the first name and a space with the first letter of the surname, e.g. "Pat" and "Hill"
     * give "Pat H". A missing first name gives just "H", and a missing surname leaves the trailing
     * space, as in "Pat ".
     */
    public static String formatDisplayName(String firstname, String lastname)
    {
        String name = "";
        if(firstname != null && !firstname.equals(""))
        {
            name = firstname + " ";
        }
        if(lastname != null && !lastname.equals(""))
        {
            name += lastname.substring(0, 1);
        }
        return name;
    }

    public long getMemidx()
    {
        return nMemidx;
    }

    public long getPeridx()
    {
        return nPeridx;
    }

    public String getMemName()
    {
        return sMemName;
    }

    /**
     * Returns the password as typed at the last successful login match.
     */
    public String getMemPass()
    {
        return sMemPass;
    }

    public String getPerFirstName()
    {
        return sPerFirstName;
    }

    public String getPerSurName()
    {
        return sPerSurName;
    }

    public boolean isTraningUser()
    {
        return trainingUser;
    }

    public boolean hasLoginSec()
    {
        return hasLoginSec;
    }

    /**
     * Changes the id used by security checks and clock rows without touching hasLoginSec, names or
     * the training flag.
     */
    public void setMemidx(long npMemidx)
    {
        nMemidx = npMemidx;
    }

    public void setPeridx(long npPeridx)
    {
        nPeridx = npPeridx;
    }
    
    /**
     * trainUsers holds comma-separated member ids ending at a \003 character; only the text before
     * the first \003 is read, and without one the flag stays false. Tokens must equal the id
     * exactly: with "12,45" before the \003 and nMemidx 45 the flag is set, but a token " 45"
     * would not match.
     */
    public void checkAndSetTrainingUser()
    {
        trainingUser = false;
        if(sParams.trainUsers.indexOf("\003") > -1)
        {
            StringTokenizer toks = new StringTokenizer(sParams.trainUsers.substring(0, sParams.trainUsers.indexOf("\003")), ",");
            String tok;
            while(toks.hasMoreTokens())
            {
                tok = toks.nextToken();
                if(tok.equals(String.valueOf(nMemidx)))
                {
                    trainingUser = true;
                    return;
                }
            }
        }
    }

    /**
     * The next successful login runs checkAndSetTrainingUser, which overwrites this value.
     */
    public void setTrainingUser(boolean trainingUser)
    {
        this.trainingUser = trainingUser;
    }
}
