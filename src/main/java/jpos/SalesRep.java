/*
 * Holds the member and person indexes and the name of the rep credited with a sale. It can be set
 * from a User, copied from another rep, set field by field or loaded by person index from MEMBER
 * and PERSON. An index of -1 means no rep; isSalesRepValid needs both indexes above 0. Equality
 * and hash use only the two indexes, so two reps with different stored names but the same ids are
 * equal.
 */
package jpos;

import java.sql.SQLException;

/**
 * The sales rep credited with a sale: a member who is also a person.
 */
public class SalesRep
{
    /**
     * -1 marks no rep; clear sets these back to -1 and the names to null.
     */
    private long memidx = -1, peridx = -1;
    private String firstName, surname, memName;

    public SalesRep()
    {
    }

    public SalesRep(User user)
    {
        setSalesRep(user);
    }

    public void setSalesRep(User user)
    {
        setSalesRep(user.getMemidx(), user.getPeridx(), user.getPerFirstName(), user.getPerSurName(), user.getMemName());
    }

    public void setSalesRep(SalesRep rep)
    {
        // Copies the other rep's fields, so later changes to that rep do not change this one.
        setSalesRep(rep.memidx, rep.peridx, rep.firstName, rep.surname, rep.memName);
    }

    public void setSalesRep(long pmemidx, long pperidx, String pfirstName, String psurname, String pmemName)
    {
        memidx = pmemidx;
        peridx = pperidx;
        firstName = pfirstName;
        surname = psurname;
        memName = pmemName;
    }

    // load the sales rep from the person's member record
    public void setSalesRep(long pperidx, StoreParams sParams)
    {
        // Clearing first means a person not found, or a failed query, leaves an invalid rep rather
        // than the previous one.
        clear();
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT M.MEMIDX, P.PERIDX, P.FIRSTNAME, P.SURNAME, M.MEMNAME FROM MEMBER M, PERSON P WHERE M.MEMIDX = P.MEMIDX AND P.PERIDX = " + pperidx))
        {
            if (sql.next())
            {
                // The join keeps only a person linked to a member, so the rep always has both
                // indexes when found.
                setSalesRep(sql.getLong(1), sql.getLong(2), sql.getString(3), sql.getString(4), sql.getString(5));
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    public void clear()
    {
        setSalesRep(-1, -1, null, null, null);
    }

    public static boolean isSalesRepValid(SalesRep rep)
    {
        return rep != null && rep.memidx > 0 && rep.peridx > 0;
    }

    public long getMemidx()
    {
        return memidx;
    }

    public long getPeridx()
    {
        return peridx;
    }

    public String getName()
    {
        return User.formatDisplayName(firstName, surname);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof SalesRep && ((SalesRep) o).memidx == memidx && ((SalesRep) o).peridx == peridx;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal reps hash alike.
        return Long.hashCode(memidx) * 31 + Long.hashCode(peridx);
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
