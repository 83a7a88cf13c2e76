/*
 * Reads and writes person records in a local database and exchanges them as JDOM elements.
 * getElement picks one of four handlers by a type string: load a person by index, load a person by
 * loyalty card number, save a person from XML, or save a new person while offline. Both save paths
 * parse the person XML, may search for existing matches through localPersonCheck and
 * checkBlindIndexes and return those people instead of inserting, then write PERSON, references,
 * contact data and loyalty cards and return a "person" element carrying the resulting indexes. The
 * static sParams supplies the store index, sequence values, a connectivity check and a WHERE
 * fragment, so it must be assigned before those paths run. Most failures come back as an "error"
 * element with a "desc" attribute rather than as exceptions.
 */
package jpos;

import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.basscom.utils.Utils;
import jpos.crypt.PersonCrypt;
import jpos.crypt.StringTransform;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLLocal {

    /**
     * Shared store context, null until assigned from outside; getLoyalty, both save methods and
     * localPersonCheck dereference it, so calling them before it is set throws
     * NullPointerException.
     */
    public static StoreParams sParams = null;

    /**
     * Matches type exactly and case-sensitively, and throws for any other value. The params format
     * depends on the handler: a person index for "person", a card number optionally followed by
     * "@"-separated extras for "loyalty", and person XML optionally followed by char-3-separated
     * extras for the two save types.
     */
    public static Element getElement(Connection conn, String type, String params)
            throws Exception {
        if (type.equals("person")) {
            return getPerson(conn, params);
        } else if (type.equals("loyalty")) {
            return getLoyalty(conn, params);
        } else if (type.equals("saveperson")) {
            return savePersonXML(conn, params);
        } else if (type.equals("saveofflineperson")) {
            return saveOfflinePersonXML(conn, params);
        } else {
            throw new Exception("XMLLocal type not found - " + type);
        }
    }

    /**
     * Parses the trimmed value as a long and prints it again, so only a plain integer reaches the
     * SQL text built from it; " 0042 " becomes "42" and "-7" stays "-7". Non-numeric text throws
     * NumberFormatException and null throws NullPointerException from trim.
     */
    private static String toSqlNumber(String value) {
        return Long.toString(Long.parseLong(value.trim()));
    }

    /**
     * Builds a "person" element from one query that joins the person to its offline contact row,
     * active loyalty cards, loyalty code, active member and customer. The result has one row per
     * active card, or a single row with null card columns, ordered by expiry. If no active person
     * has that index, an empty "person" element with no attributes is returned, which getPeopleXML
     * relies on to skip it.
     */
    private static Element getPerson(Connection conn, String peridx) {

        // The index passes through toSqlNumber, so a non-numeric peridx throws before any query
        // runs and ends up in the error element built in the catch below.
        String perSql = "select P.PERIDX, P.CODE, P.FIRSTNAME, P.SURNAME, P.CUSTIDX,\n"
                + " P.PHONE, P.EMAIL, P.POSTCODE, \n"
                + " P.REF1, P.REF2, P.REF3, P.REF4, P.REF5, P.REF6, P.REF7, P.REF8, P.REF9, P.REF10, \n"
                + " P.TAX_EXEMPTIDX, P.TAX_EXEMPT_CERTIFICATE,\n"
                + " PO.MAIN_PHONE as OFFLINE_PHONE, PO.EMAIL as OFFLINE_EMAIL,\n"
                + " PL.LOYALIDX, PL.RCIDX, PL.EXPIRY, PL.LTOT, PL.CARDNO, PL.CREDIT_STATUS,\n"
                + " LR.CODE as LOYALTYCODE,\n"
                + " MEM.MEMIDX, MEM.MEMNAME, MEM.MEMPWD,\n"
                + " C.CODE as CUSTCODE, C.NAME, \n"
                + " CURRENT_DATE \n"
                + " from PERSON P\n"
                + " left outer join PERSON_OFFLINE PO on PO.PERIDX = P.PERIDX\n"
                + " left outer join PERLOYALTY PL on PL.PERIDX = P.PERIDX and PL.\"ACTIVE\"=1\n"
                + " left outer join REFCODE LR on LR.RCIDX = PL.RCIDX\n"
                + " left outer join MEMBER MEM on MEM.MEMIDX = P.MEMIDX and MEM.\"ACTIVE\" = 1\n"
                + " left outer join CUST C on C.CUSTIDX = P.CUSTIDX\n"
                + " where P.\"ACTIVE\" = 1 and P.PERIDX = " + toSqlNumber(peridx) + "\n"
                + " order by PL.EXPIRY";
        try (SqlQuery sql = new SqlQuery(conn, perSql)) {
            Element person = new Element("person");
            // Person columns repeat on every card row, so they are read from the first row only;
            // later rows are consumed solely by the loyalty loop further down.
            if (sql.next()) {

                // The attribute takes the caller's peridx string exactly as given, not the
                // normalised number used in the query, and loaded_offline is set on every found
                // person.
                person.setAttribute("peridx", peridx);
                person.setAttribute("loaded_offline", "true");
                // Each optional column becomes an attribute only when it is non-null, so a missing
                // attribute in the output means the column was null.
                if (sql.getString("CODE") != null) {
                    person.setAttribute("code", sql.getString("CODE"));
                }
                if (sql.getString("FIRSTNAME") != null) {
                    person.setAttribute("firstname", sql.getString("FIRSTNAME"));
                }
                if (sql.getString("SURNAME") != null) {
                    person.setAttribute("surname", sql.getString("SURNAME"));
                }
                if (sql.getString("CUSTIDX") != null) {
                    person.setAttribute("custidx", sql.getString("CUSTIDX"));
                }
                if (sql.getString("CUSTCODE") != null) {
                    person.setAttribute("custcode", sql.getString("CUSTCODE"));
                }
                if (sql.getString("NAME") != null) {
                    person.setAttribute("custname", sql.getString("NAME"));
                }
                if (sql.getString("TAX_EXEMPTIDX") != null) {
                    person.setAttribute("tax_exemptidx", sql.getString("TAX_EXEMPTIDX"));
                }
                if (sql.getString("TAX_EXEMPT_CERTIFICATE") != null) {
                    person.setAttribute("tax_exempt_certificate", sql.getString("TAX_EXEMPT_CERTIFICATE"));
                }

                Element refs = new Element("references");
                for (int i = 1; i <= 10; i++) {
                    // Null and empty references are left out, but the "references" element is
                    // added even when it ends up with no attributes.
                    String value = sql.getString("ref" + i);
                    if (!StringUtils.isNullOrEmpty(value)) {
                        refs.setAttribute("ref" + i, value);
                    }
                }
                person.addContent(refs);

                // Notes are loaded separately by the numeric person index and appended as direct
                // children of the person element.
                Vector<Element> notes = Note.getNotes(PosUtils.longVal(peridx), "PERSON", conn);
                for (int i = 0; i < notes.size(); i++) {
                    person.addContent(notes.get(i));
                }

                // If this guy is linked to an oss member then send the oss info
                if (sql.getString("MEMIDX") != null) {
                    Element member = new Element("member");
                    member.setAttribute("memidx", sql.getString("MEMIDX"));
                    // The member name is upper-cased, with null turned into an empty string first
                    // so toUpperCase cannot fail; the password is copied as stored.
                    member.setAttribute("memname", StringUtils.nullToEmpty(sql.getString("MEMNAME")).toUpperCase());
                    member.setAttribute("mempwd", sql.getString("MEMPWD"));
                    person.addContent(member);
                }

                // Set default/main adress
                Element locn = new Element("locn");
                // The "locn" element is always added, carrying postcode only when one is stored;
                // both contact elements below are attached to it.
                if (sql.getString("POSTCODE") != null) {
                    locn.setAttribute("postcode", sql.getString("POSTCODE"));
                }
                person.addContent(locn);

                // Main phone number in bytea format.
                Element phone = new Element("phonenum");
                String mainPhone = "";
                // Three sources are tried in order: encrypted bytes in PERSON.PHONE, then the
                // plain PERSON_OFFLINE main phone, then an empty value. With bytes present but no
                // key, the text stays empty and encrypted_state is "Encrypted"; a decryption
                // failure also leaves it empty and marks "Decryption_Error". Every branch tags the
                // element with phonetyidx "154", which is what savePersonXML looks for on the way
                // back in.
                if (sql.getBytes("PHONE") != null && sql.getBytes("PHONE").length > 0) {
                    if (PersonCrypt.getInstance().keyExists()) {
                        try {
                            // Decrypted bytes are turned into text with the platform default
                            // charset.
                            mainPhone = new String(PersonCrypt.getInstance().decryptValue(sql.getBytes("PHONE")));
                        } catch (GeneralSecurityException gse) {
                            phone.setAttribute("encrypted_state", "Decryption_Error");
                        }
                    } else {
                        phone.setAttribute("encrypted_state", "Encrypted");
                    }
                    phone.setText(mainPhone);
                    phone.setAttribute("phonetyidx", "154");
                } else if (sql.getString("OFFLINE_PHONE") != null) {
                    mainPhone = sql.getString("OFFLINE_PHONE");
                    phone.setText(mainPhone);
                    phone.setAttribute("phonetyidx", "154");
                } else {
                    phone.setText("");
                    phone.setAttribute("phonetyidx", "154");
                }

                locn.addContent(phone);

                // Email in bytea format
                phone = new Element("phonenum");
                String email = "";
                if (sql.getBytes("EMAIL") != null && sql.getBytes("EMAIL").length > 0) {
                    if (PersonCrypt.getInstance().keyExists()) {
                        try {
                            email = new String(PersonCrypt.getInstance().decryptValue(sql.getBytes("EMAIL")));
                        } catch (GeneralSecurityException gse) {
                            phone.setAttribute("encrypted_state", "Decryption_Error");
                        }
                    } else {
                        phone.setAttribute("encrypted_state", "Encrypted");
                    }
                    phone.setText(email);
                    phone.setAttribute("phonetyidx", "159");
                    locn.addContent(phone);
                } else if (sql.getString("OFFLINE_EMAIL") != null) {
                    email = sql.getString("OFFLINE_EMAIL");
                    phone.setText(email);
                    phone.setAttribute("phonetyidx", "159");
                    locn.addContent(phone);
                }

                // Add in the loyalty cards
                if (sql.getString("LOYALIDX") != null) {
                    // LOYALIDX is null only when the left join found no active card, in which case
                    // no card element is produced and the loop below is skipped.
                    Element loyalty = new Element("perloyalty");
                    loyalty.setAttribute("loyalidx", sql.getString("LOYALIDX"));
                    if (sql.getString("RCIDX") != null) {
                        loyalty.setAttribute("rcidx", sql.getString("RCIDX"));
                    }
                    if (sql.getString("EXPIRY") != null) {
                        // The null test uses getString but the value is read as a timestamp, so
                        // the attribute holds Timestamp.toString output such as "2030-01-31
                        // 00:00:00.0".
                        loyalty.setAttribute("expiry", sql.getTimestamp("EXPIRY").toString());
                    }
                    if (sql.getString("LTOT") != null) {
                        loyalty.setAttribute("ltot", sql.getString("LTOT"));
                    }
                    if (sql.getString("CARDNO") != null) {
                        loyalty.setAttribute("cardno", sql.getString("CARDNO"));
                    }
                    if (sql.getString("CREDIT_STATUS") != null) {
                        loyalty.setAttribute("credit_status", sql.getString("CREDIT_STATUS"));
                    }
                    loyalty.setText(sql.getString("LOYALTYCODE"));
                    person.addContent(loyalty);
                    // Once the first row carried a card, every further row of a left join also
                    // carries one, so each remaining row adds another card element in expiry order
                    // with the same attribute rules as above.
                    while (sql.next()) {
                        loyalty = new Element("perloyalty");
                        loyalty.setAttribute("loyalidx", sql.getString("LOYALIDX"));
                        if (sql.getString("RCIDX") != null) {
                            loyalty.setAttribute("rcidx", sql.getString("RCIDX"));
                        }
                        if (sql.getString("EXPIRY") != null) {
                            loyalty.setAttribute("expiry", sql.getTimestamp("EXPIRY").toString());
                        }
                        if (sql.getString("LTOT") != null) {
                            loyalty.setAttribute("ltot", sql.getString("LTOT"));
                        }
                        if (sql.getString("CARDNO") != null) {
                            loyalty.setAttribute("cardno", sql.getString("CARDNO"));
                        }
                        if (sql.getString("CREDIT_STATUS") != null) {
                            loyalty.setAttribute("credit_status", sql.getString("CREDIT_STATUS"));
                        }
                        loyalty.setText(sql.getString("LOYALTYCODE"));
                        person.addContent(loyalty);
                    }
                }
            }

            // A person index with no active row returns the bare "person" element created before
            // the if.
            return person;
        } catch (Exception e) {
            // Any failure, including a non-numeric index, is logged and reported as an "error"
            // element whose desc is the exception message; it has no peridx attribute, so
            // getPeopleXML drops it.
            PosUtils.logError(e);
            return new Element("error").setAttribute("desc", e.getMessage());
        }
    }

    /**
     * Uses the first "@"-separated token as the card number, finds the person owning an active
     * card with that number and delegates to getPerson. Returns null when no card matches or the
     * query throws SQLException. An empty sData makes nextToken throw NoSuchElementException,
     * which is not caught here and reaches getElement's caller.
     */
    private static Element getLoyalty(Connection conn, String sData) {

        StringTokenizer toks = new StringTokenizer(sData, "@");
        String cardNo = toks.nextToken();

        try {

            // The sParams WHERE fragment is appended verbatim after the last condition, so it has
            // to be empty or begin with its own connector for the SQL to stay valid.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT L.PERIDX FROM PERLOYALTY L, PERSON P WHERE P.PERIDX = L.PERIDX AND L.CARDNO = " + PosUtils.StringToSqlString(cardNo) + " AND L.\"ACTIVE\" = 1 " + sParams.sWhseRefSecWherePERSON)) {

                String peridx = "";
                // There is no ORDER BY, so if several active rows match, whichever the database
                // returns first decides the person.
                if (sql.next()) {
                    peridx = sql.getString(1);
                    return getPerson(conn, peridx);
                }

            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return null;

    }

    /**
     * Splits a comma-separated list of person indexes and loads each one through getPerson. Only
     * results with a peridx attribute are kept, which drops people that were not found and error
     * elements. An empty list yields a "people" element holding just the version.
     */
    private static Element getPeopleXML(Connection conn, String idxs) {

        StringTokenizer toks = new StringTokenizer(idxs, ",");

        Element people = new Element("people");
        people.setAttribute("version", PosUtils.getAp21VersionNumber(false));

        while (toks.hasMoreTokens()) {
            Element person = getPerson(conn, toks.nextToken());
            if (person.getAttribute("peridx") != null) {
                people.addContent(person);
            }
        }

        return (people);

    }

    /**
     * Saves one person from XML. In order it reads contact details, optionally returns existing
     * matches instead of creating a duplicate, saves the linked member, updates or inserts PERSON
     * and its references, writes encrypted phone and email when a key exists, then saves each
     * loyalty card. The returned "person" element carries the final peridx plus member and
     * perloyalty children with indexes or errors; alternatively a "people" element of matches, or
     * an "error" element if anything throws.
     */
    private static Element savePersonXML(Connection conn, String spPersondets) {

        // Parameters are separated by char 3; only the first one (the person xml) is used
        StringTokenizer toks = new StringTokenizer(spPersondets, ((char) 3) + "");
        // This runs outside the try, so an empty input makes nextToken throw
        // NoSuchElementException to the caller instead of producing an error element.
        String sPersondets = toks.nextToken();
        SAXBuilder builder;
        Element root = null;
        Element retIdxs = null;

        Statement stmt;
        String sSql = "";

        try {

            // Build up a tree
            builder = new SAXBuilder(false);
            // These three features turn off external general entities, external parameter entities
            // and external DTD loading, so building the document from the string does not read any
            // outside resource.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Malformed XML throws here and is turned into an error element by the outer catch.
            root = builder.build(new StringReader(sPersondets)).getRootElement();

            // root is the person xml
            retIdxs = new Element("person");
            retIdxs.setAttribute("version", PosUtils.getAp21VersionNumber(false));

            List<String> peridxs = new ArrayList<>();

            Element person = root;

            // Get the standard xml - note if we ever scale to more than one phone
            // number etc. The update/insert logic will get much more complex
            String mainPhone = "";
            String email = "";
            String postcode = "";
            // The location is optional on this path. Only phonenum children typed "154" or "159"
            // are read, and a later one of the same type overwrites an earlier one. A phonenum
            // with no phonetyidx attribute throws NullPointerException, which ends the save with
            // an error element.
            if (person.getChild("locn") != null) {
                if (person.getChild("locn").getAttribute("postcode") != null) {
                    postcode = person.getChild("locn").getAttribute("postcode").getValue();
                }
                List phonenums = person.getChild("locn").getChildren("phonenum");
                for (int i = 0; i < phonenums.size(); i++) {
                    if (((Element) phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("154")) {
                        mainPhone = ((Element) phonenums.get(i)).getText();
                    } else if (((Element) phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("159")) {
                        email = ((Element) phonenums.get(i)).getText();
                    }
                }
            }

            // When offline and saving a new person, look for matching local people
            // and return them instead of creating a duplicate.
            if (!sParams.checkIConn() && person.getAttribute("peridx") == null) {
                // Runs only when sParams.checkIConn() is false and the incoming person has no
                // index. localPersonCheck returns an empty list when no encryption key exists, so
                // the save then goes ahead; any matches are returned as a "people" element and
                // nothing is written.
                peridxs = localPersonCheck(conn, email, mainPhone, person);
                if (peridxs.size() > 0) {
                    return getPeopleXML(conn, String.join(",", peridxs));
                }
            }

            // Member
            String memidx = "null";
            if (person.getChild("member") != null) {
                try {
                    Element member = person.getChild("member");
                    // The empty member child goes into the result first so each branch below can
                    // attach its error or index to it.
                    retIdxs.addContent(new Element("member"));

                    // A name clash writes nothing for the member and sets an error, which also
                    // blocks the person save at the check after this block.
                    if (isMemberNameInUse(conn, member)) {
                        retIdxs.getChild("member").setAttribute("error", "MEMNAME_IN_USE");
                    } else {
                        boolean bInsertMember = false;
                        // Without memidx the member cannot be created. With memidx but no memfull
                        // nothing is written and the index is only echoed back; with memfull the
                        // row is updated, or inserted when the update finds nothing.
                        if (member.getAttribute("memidx") != null) {
                            memidx = toSqlNumber(member.getAttribute("memidx").getValue());
                            if (member.getAttribute("memfull") != null) {
                                // Needs memname, memfull, mempwd and email on the member and
                                // upmemidx on the person. A missing attribute throws
                                // NullPointerException, which is not an SQLException, so it ends
                                // the whole save in the outer catch. The upper-casing is applied
                                // to the already quoted SQL literal.
                                sSql = "UPDATE MEMBER SET MEMNAME = " + PosUtils.StringToSqlString(member.getAttribute("memname").getValue()).toUpperCase() + ", "
                                        + "MEMFULL = " + PosUtils.StringToSqlString(member.getAttribute("memfull").getValue()) + ", "
                                        + "MEMPWD = " + PosUtils.StringToSqlString(member.getAttribute("mempwd").getValue()) + ", "
                                        + "EMAIL = " + PosUtils.StringToSqlString(member.getAttribute("email").getValue()) + ", "
                                        + "UPMEMIDX = " + toSqlNumber(person.getAttribute("upmemidx").getValue()) + ", "
                                        + "UPDT = CURRENT_TIMESTAMP\n"
                                        + " WHERE MEMIDX = " + memidx;

                                try (Statement stmt1 = conn.createStatement()) {
                                    stmt1.execute(sSql);
                                    // An update count of zero means no MEMBER row has that index,
                                    // which switches to the insert below with the same index.
                                    bInsertMember = (stmt1.getUpdateCount() == 0);
                                }

                                if (bInsertMember) {
                                    try (Statement stmt1 = conn.createStatement()) {
                                        // LOGIDX is derived from the member index as 51 + 23 ×
                                        // memidx, so member 4 gets 143; the row is inserted active
                                        // with the current timestamp.
                                        stmt1.executeUpdate(
                                                "INSERT INTO MEMBER("
                                                + "MEMIDX, MEMNAME, MEMFULL, MEMPWD, EMAIL, LOGIDX, \"ACTIVE\", UPMEMIDX, UPDT"
                                                + ") VALUES ("
                                                + memidx + ", "
                                                + PosUtils.StringToSqlString(member.getAttribute("memname").getValue()).toUpperCase() + ", "
                                                + PosUtils.StringToSqlString(member.getAttribute("memfull").getValue()) + ", "
                                                + PosUtils.StringToSqlString(member.getAttribute("mempwd").getValue()) + ", "
                                                + PosUtils.StringToSqlString(member.getAttribute("email").getValue()) + ", "
                                                + (51 + (23 * PosUtils.longVal(memidx))) + ", 1, " + toSqlNumber(person.getAttribute("upmemidx").getValue()) + ", CURRENT_TIMESTAMP)"
                                        );
                                    }

                                    // Group membership is added only for a newly inserted member
                                    // and only when the configured workgroup is positive; the
                                    // group is reported back as a "grp" child of the member
                                    // result.
                                    long workgrp = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.SALES_PERSON_WORKGROUP);
                                    if (workgrp > 0) {
                                        try (Statement stmt2 = conn.createStatement()) {
                                            stmt2.executeUpdate(
                                                    "INSERT INTO GRPMEM(GRPIDX, MEMIDX) "
                                                    + "VALUES(" + workgrp + ", " + memidx + ")");
                                        }
                                        retIdxs.getChild("member").addContent(new Element("grp").setAttribute("grpidx", String.valueOf(workgrp)));
                                    }
                                }
                            }
                            retIdxs.getChild("member").setAttribute("memidx", memidx);
                        } else {
                            retIdxs.getChild("member").setAttribute("error", "CANT_CREATE_MEMBER");
                        }
                    }
                } catch (SQLException e) {
                    retIdxs.getChild("member").setAttribute("error", "MEMNAME_IN_USE");
                }
            }

            // Person writes go ahead only when the member step left no error; otherwise the result
            // carries just the version and the member error, and no person data is written.
            if (retIdxs.getAttribute("error") == null && (retIdxs.getChild("member") == null || retIdxs.getChild("member").getAttribute("error") == null)) {

                // Try to update the existing person
                String retail_rep = "";
                // RETAIL_REP is set only when the member carried memfull, that is when it was
                // updated or inserted; otherwise an update leaves the column alone and an insert
                // stores 0.
                if (person.getChild("member") != null && person.getChild("member").getAttribute("memfull") != null) {
                    retail_rep = ", RETAIL_REP = 1 ";
                }
                // bInsertPerson starts as the opposite of bExistingPerson but turns true again
                // when the update below matches no row, so a person known elsewhere but missing
                // locally is inserted with bExistingPerson still true.
                boolean bExistingPerson = person.getAttribute("peridx") != null;
                boolean bInsertPerson = !bExistingPerson;
                if (bInsertPerson) {
                    // A new person has to arrive with prefetch_peridx; it is normalised through
                    // toSqlNumber and becomes the peridx used by every later statement. A missing
                    // value throws and is returned as an error element.
                    if (person.getAttribute("prefetch_peridx") == null) {
                        throw new IllegalStateException("PERIDX need to be prefetched before being inserted into the local database");
                    }
                    person.setAttribute("peridx", toSqlNumber(person.getAttributeValue("prefetch_peridx")));
                } else {
                    // Normalising the attribute here means every later statement and the returned
                    // peridx use the plain number, and a non-numeric value throws before any SQL
                    // runs.
                    person.setAttribute("peridx", toSqlNumber(person.getAttributeValue("peridx")));
                    stmt = conn.createStatement();
                    try {
                        // Each term begins with ", ". POSTCODE and MEMIDX are always included, so
                        // POSTCODE is overwritten even when the XML has no location and MEMIDX
                        // becomes NULL when no member index was given. With only firstname
                        // supplied the SET list is FIRSTNAME, POSTCODE, MEMIDX in that order;
                        // active passes through intVal and custidx through toSqlNumber.
                        sSql = (person.getAttribute("code") != null
                                ? ", CODE = " + PosUtils.StringToSqlString(person.getAttribute("code").getValue()) : "")
                                + (person.getAttribute("firstname") != null
                                ? ", FIRSTNAME = " + PosUtils.StringToSqlString(person.getAttribute("firstname").getValue()) : "")
                                + (person.getAttribute("surname") != null
                                ? ", SURNAME = " + PosUtils.StringToSqlString(person.getAttribute("surname").getValue()) : "")
                                + (person.getAttribute("active") != null
                                ? ", \"ACTIVE\" = " + PosUtils.intVal(person.getAttribute("active").getValue()) : "")
                                + ", POSTCODE =" + PosUtils.StringToSqlString(postcode)
                                + retail_rep
                                + ", MEMIDX = " + memidx
                                + (person.getAttribute("custidx") != null ? ", CUSTIDX = " + toSqlNumber(person.getAttribute("custidx").getValue()) : "")
                                + (person.getAttribute("tax_exemptidx") != null ? ", TAX_EXEMPTIDX = " + PosUtils.StringToSqlString(person.getAttribute("tax_exemptidx").getValue()) : "")
                                + (person.getAttribute("tax_exempt_certificate") != null ? ", TAX_EXEMPT_CERTIFICATE = " + PosUtils.StringToSqlString(person.getAttribute("tax_exempt_certificate").getValue()) : "")
                                + (person.getAttribute("widx") != null ? ", WIDX = " + PosUtils.StringToSqlString(person.getAttribute("widx").getValue()) : "")
                                + (person.getAttribute("updt") != null ? ", UPDT = " + PosUtils.StringToSqlString(person.getAttribute("updt").getValue()) : "")
                                + "\n WHERE PERIDX = " + person.getAttributeValue("peridx");
                        // Because the unconditional POSTCODE term guarantees the string starts
                        // with ", ", removing the first character always drops exactly the leading
                        // comma.
                        sSql = sSql.substring(1);
                        stmt.execute("UPDATE PERSON SET " + sSql);
                        // Zero updated rows means the person is not in the local table, so the
                        // insert path below runs with the same index.
                        bInsertPerson = (stmt.getUpdateCount() == 0);
                    } finally {
                        stmt.close();
                    }
                    // References are rewritten only when the update hit a row and a references
                    // element was sent. All ten columns are written, with absent ones set to NULL,
                    // so sending ref2 alone clears ref1 and ref3 through ref10.
                    if (!bInsertPerson && person.getChild("references") != null) {
                        Element refs = person.getChild("references");
                        StringBuilder sb = new StringBuilder();
                        sb.append("UPDATE PERSON SET ");

                        for (int i = 1; i <= 10; i++) {
                            Attribute ref = refs.getAttribute("ref" + i);
                            if (ref != null) {
                                sb.append(String.format(" REF%s = %s,",
                                        String.valueOf(i),
                                        PosUtils.StringToSqlString(ref.getValue())
                                ));
                            } else {
                                sb.append(String.format(" REF%s = NULL,",
                                        String.valueOf(i)
                                ));
                            }
                        }
                        // Removes the comma left after the REF10 term so the WHERE clause follows
                        // valid SQL.
                        sb.delete(sb.length() - 1, sb.length());
                        sb.append(" WHERE PERIDX = " + person.getAttribute("peridx").getValue());
                        try (Statement stmt1 = conn.createStatement()) {
                            stmt1.execute(sb.toString());
                        }
                    }
                }

                // Insert new person
                if (bInsertPerson) {

                    // The literal NULL goes straight into the insert values when no customer index
                    // is supplied.
                    String custidx = "NULL";
                    if (person.getAttribute("custidx") != null) {
                        custidx = toSqlNumber(person.getAttribute("custidx").getValue());
                    }

                    String createdDate = "CURRENT_TIMESTAMP";
                    String widx = PosUtils.StringToSqlString(String.valueOf(sParams.getStoreIdx()));

                    if (bExistingPerson) {
                        String origCreatedDate = XMLUtils.getValue(person, "cdat");
                        if (!StringUtils.isNullOrEmpty(origCreatedDate)) {
                            createdDate = PosUtils.StringToSqlString(origCreatedDate);
                        }
                        widx = XMLUtils.getValue(person, "widx");
                        if (!StringUtils.isNullOrEmpty(widx)) {
                            widx = PosUtils.StringToSqlString(widx);
                        } else {
                            widx = "NULL";
                        }
                    } else {
                        // The insert below reads WIDX from the element attribute, so a brand-new
                        // person gets the store index here, while a person that missed the update
                        // keeps whatever widx the XML carried.
                        person.setAttribute("widx", String.valueOf(sParams.getStoreIdx()));
                    }

                    stmt = conn.createStatement();
                    try {
                        // Values follow the column order of the INSERT below. active defaults to
                        // 1, missing text attributes are passed to StringToSqlString as empty
                        // strings, and RETAIL_REP is 1 only when retail_rep was set above.
                        String sqlValues = person.getAttribute("peridx").getValue()
                                + ", " + PosUtils.intVal(person.getAttribute("active") != null ? person.getAttribute("active").getValue() : "1")
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("code") != null ? person.getAttribute("code").getValue() : "")
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("firstname") != null ? person.getAttribute("firstname").getValue() : "")
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("surname") != null ? person.getAttribute("surname").getValue() : "")
                                + ", " + PosUtils.StringToSqlString(postcode)
                                + ", " + (retail_rep.isEmpty() ? "0" : "1")
                                + ", " + memidx
                                + ", " + custidx
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("tax_exemptidx") != null ? person.getAttribute("tax_exemptidx").getValue() : "")
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("tax_exempt_certificate") != null ? person.getAttribute("tax_exempt_certificate").getValue() : "")
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("widx") != null ? person.getAttribute("widx").getValue() : "")
                                + ", " + PosUtils.StringToSqlString(person.getAttribute("updt") != null ? person.getAttribute("updt").getValue() : "");
                        sSql = " INSERT INTO PERSON (PERIDX, ACTIVE, CODE, FIRSTNAME, SURNAME, POSTCODE, RETAIL_REP, MEMIDX, CUSTIDX "
                                + ", TAX_EXEMPTIDX, TAX_EXEMPT_CERTIFICATE, WIDX, UPDT) "
                                + " VALUES (" + sqlValues + ")";
                        stmt.executeUpdate(sSql);
                    } finally {
                        stmt.close();
                    }

                    if (!bExistingPerson) { // copy like reference details only for non-existing persons
                        // Runs only for people that arrived without a peridx, called with the
                        // store index and the new person index; people inserted after a missed
                        // update skip it.
                        Utils.CopyLikeReferences(conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 12, "PERSON", "PERIDX", person.getAttribute("peridx").getLongValue());
                    }

                    // Unlike the update path, only non-empty references are written, and when none
                    // are present no statement runs at all.
                    if (person.getChild("references") != null) {
                        Element refs = person.getChild("references");
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            Attribute ref = refs.getAttribute("ref" + i);
                            if (ref != null && !StringUtils.isNullOrEmpty(ref.getValue())) {
                                sb.append(String.format(" REF%s = %s,", String.valueOf(i), PosUtils.StringToSqlString(ref.getValue())));
                            }
                        }
                        if (sb.length() > 0) {
                            // Removes the trailing comma before the prefix and WHERE clause are
                            // added around the collected terms.
                            sb.delete(sb.length() - 1, sb.length());
                            sb.insert(0, "UPDATE PERSON SET ");
                            sb.append(" WHERE PERIDX = " + person.getAttribute("peridx").getValue());
                            try (Statement stmt1 = conn.createStatement()) {
                                stmt1.execute(sb.toString());
                            }
                        }
                    }
                }

                // Without a key PHONE and EMAIL are not written at all. With a key both are always
                // overwritten, so a save without contact details stores encrypted empty strings,
                // and blind indexes are regenerated for the new values.
                if (PersonCrypt.getInstance().keyExists()) {
                    sSql = "UPDATE PERSON SET PHONE = ?, EMAIL = ? WHERE PERIDX = ?";
                    SqlQuery.executeUpdate(conn, sSql,
                            PersonCrypt.getInstance().encryptValue(mainPhone),
                            PersonCrypt.getInstance().encryptValue(email),
                            person.getAttribute("peridx").getValue());
                    // Blind indexes are written through SP.sParams.conn instead of the conn
                    // parameter used by the other statements.
                    PersonCrypt.getInstance().generateBlindIndexes(SP.sParams.conn, "EMAIL", person.getAttribute("peridx").getLongValue(), email, PersonCrypt.EMAIL_TRANSFORMS);
                    PersonCrypt.getInstance().generateBlindIndexes(SP.sParams.conn, "PHONE", person.getAttribute("peridx").getLongValue(), mainPhone, PersonCrypt.PHONE_TRANSFORMS);
                }

                // Loyalty card save
                retIdxs.setAttribute((Attribute) person.getAttribute("peridx").clone());

                List loyaltys = person.getChildren("perloyalty");
                for (int i = 0; i < loyaltys.size(); i++) {
                    Element loyalty = (Element) loyaltys.get(i);

                    // Mark node as inactive
                    if (loyalty.getAttribute("loyalidx") != null && loyalty.getAttribute("rcidx") == null) {
                        // A card that has an index but no rcidx is only deactivated and gets no
                        // entry in the result.
                        stmt = conn.createStatement();
                        try {
                            stmt.executeUpdate("UPDATE PERLOYALTY SET \"ACTIVE\"=0 WHERE LOYALIDX = " + toSqlNumber(loyalty.getAttribute("loyalidx").getValue()));
                        } finally {
                            stmt.close();
                        }

                    } else {
                        // Generate missing cardno
                        if (loyalty.getAttribute("cardno") == null) {
                            // A negative person index gets "S", the store number and the index
                            // without its minus sign; card text "GOLD" with store 5 and peridx
                            // "-37" gives "LGOLDS537", while peridx "120" gives "LGOLD120".
                            String sPeridx = person.getAttribute("peridx").getValue();
                            if (sPeridx.startsWith("-")) {
                                loyalty.setAttribute("cardno", "L" + loyalty.getText() + "S" + sParams.getStore().getStoreNo() + sPeridx.substring(1));
                            } else {
                                loyalty.setAttribute("cardno", "L" + loyalty.getText() + sPeridx);
                            }
                        }

                        //Check if card already exists
                        boolean cardAlreadyExists = false;
                        // The search excludes this person's own cards, so re-saving an owned card
                        // passes; an active card with the same number on anyone else skips this
                        // card and reports "CardNo already in use".
                        try (SqlQuery sql = new SqlQuery(conn, "SELECT LOYALIDX FROM PERLOYALTY " +
                                " WHERE CARDNO = " + PosUtils.StringToSqlString(loyalty.getAttribute("cardno").getValue()) +
                                " AND PERIDX <> " + retIdxs.getAttribute("peridx").getValue() + " AND \"ACTIVE\"=1")) {
                            if(sql.next()) {
                                cardAlreadyExists = true;
                                retIdxs.addContent(new Element("perloyalty")
                                        .setAttribute("error", "CardNo already in use")
                                        .setAttribute((Attribute) loyalty.getAttribute("cardno").clone()));
                            }
                        }

                        if(!cardAlreadyExists) {
                            Date dExpiry = null;
                            PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);

                            // A parse failure is swallowed, so whether an expiry is stored depends
                            // only on what getTimestamp returns afterwards; with no timestamp
                            // EXPIRY is bound as NULL.
                            if (loyalty.getAttribute("expiry") != null && !loyalty.getAttribute("expiry").getValue().equals("")) {
                                try {
                                    dateFormatter.setTimestampInternal(loyalty.getAttribute("expiry").getValue());
                                } catch (Exception e) {
                                }
                                if (dateFormatter.getTimestamp() != null) {
                                    dExpiry = new java.sql.Date(dateFormatter.getTimestamp().getTime());
                                }
                            }

                            // A new card takes prefetch_loyalidx when given, otherwise a negative
                            // index from the XPERLOYALTY sequence, so a sequence value of 88 gives
                            // "-88"; the sign later decides whether WIDX is stored.
                            boolean bInsertLoyalty = (loyalty.getAttribute("loyalidx") == null);

                            if (bInsertLoyalty) {
                                if (loyalty.getAttribute("prefetch_loyalidx") != null) {
                                    loyalty.setAttribute("loyalidx", loyalty.getAttributeValue("prefetch_loyalidx"));
                                } else {
                                    loyalty.setAttribute("loyalidx", "-" + sParams.nextVal("XPERLOYALTY"));
                                }
                            } else {
                                // Reaching this branch means loyalidx is set, and since the
                                // deactivation branch took cards with loyalidx but no rcidx, rcidx
                                // is present too. The second OR arm matches on pos_idx plus widx;
                                // when either is absent it is bound as NULL, and an SQL comparison
                                // with NULL is never true, so only the first arm can match.
                                try (PreparedStatement prepStmt = conn.prepareStatement(
                                        "UPDATE PERLOYALTY " +
                                                "SET RCIDX = ?, EXPIRY = ?, CARDNO = ? " +
                                                " WHERE (LOYALIDX = ?) OR (LOYALIDX = ? AND WIDX = ?) ")) {
                                    prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()));
                                    prepStmt.setDate(2, dExpiry);
                                    prepStmt.setString(3, loyalty.getAttribute("cardno").getValue());
                                    prepStmt.setLong(4, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()));
                                    if(loyalty.getAttribute("pos_idx") != null) {
                                        prepStmt.setLong(5, PosUtils.longVal(loyalty.getAttribute("pos_idx").getValue()));
                                    } else {
                                        prepStmt.setNull(5, Types.NUMERIC);
                                    }
                                    if(loyalty.getAttribute("widx") != null) {
                                        prepStmt.setLong(6, PosUtils.longVal(loyalty.getAttribute("widx").getValue()));
                                    } else {
                                        prepStmt.setNull(6, Types.NUMERIC);
                                    }

                                    prepStmt.execute();
                                    // No matching row means the card is inserted under the index
                                    // it came with.
                                    bInsertLoyalty = (prepStmt.getUpdateCount() == 0);
                                }
                            }

                            if (bInsertLoyalty) {
                                try (PreparedStatement prepStmt = conn.prepareStatement(
                                        "INSERT INTO PERLOYALTY (" +
                                                "LOYALIDX, PERIDX, RCIDX, EXPIRY, CARDNO, WIDX, \"ACTIVE\"" +
                                                ") VALUES (?, ?, ?, ?, ?, ?, 1)")) {
                                    prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()));
                                    prepStmt.setLong(2, PosUtils.longVal(person.getAttribute("peridx").getValue()));
                                    prepStmt.setLong(3, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()));
                                    prepStmt.setDate(4, dExpiry);
                                    prepStmt.setString(5, loyalty.getAttribute("cardno").getValue());
                                    // WIDX is stored only for cards with a negative index, which
                                    // are the ones numbered from the local sequence; other indexes
                                    // leave it NULL.
                                    if (loyalty.getAttribute("loyalidx").getValue().startsWith("-")) {
                                        prepStmt.setLong(6, sParams.getStoreIdx());
                                    } else {
                                        prepStmt.setNull(6, Types.NUMERIC);
                                    }
                                    prepStmt.executeUpdate();
                                }
                            }

                            // Each saved card is reported with its final index and card number,
                            // including generated ones, so the caller can learn what was assigned.
                            retIdxs.addContent(new Element("perloyalty")
                                    .setAttribute((Attribute) loyalty.getAttribute("loyalidx").clone())
                                    .setAttribute((Attribute) loyalty.getAttribute("cardno").clone()));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception ends the save with desc set to toString(), which includes the
            // exception class, unlike getPerson's message-only desc. Statements already executed
            // are not undone here.
            PosUtils.logError(e);
            Element elem = new Element("error");
            return (elem.setAttribute("desc", e.toString()));
        }

        return (retIdxs);
    }

    /**
     * Looks for a different member with the same name ignoring case. A missing or null memidx is
     * compared as "0", so every member takes part in the check. No name means false, and query
     * failures are logged and also reported as false.
     */
    private static boolean isMemberNameInUse(Connection connection, Element member) {
        if (member == null || member.getAttribute("memname") == null) {
            return false;
        }

        String memidx = member.getAttribute("memidx") == null
                ? "0"
                : StringUtils.nullToValue(member.getAttribute("memidx").getValue(), "0");

        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT MEMIDX FROM MEMBER WHERE MEMIDX != ? AND UPPER(MEMNAME) = ?")) {
            stmt.setString(1, memidx);
            stmt.setString(2, StringUtils.nullToEmpty(member.getAttribute("memname").getValue()).toUpperCase());
            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    return true;
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        return false;
    }

    /**
     * Saves a person created while offline, and only new ones: any incoming peridx throws "Cannot
     * modify people offline", which comes back as an error element. New people get a negative
     * index from XPERSON, a minimal PERSON row and a PERSON_OFFLINE row with the remaining details
     * in plain text, followed by references, custom data rows, loyalty cards and finally a YPERSON
     * row. No encrypted contact data or member is written on this path.
     */
    private static Element saveOfflinePersonXML(Connection conn, String spPersondets) {

        // Parameters are separated by char 3; only the first one (the person xml) is used
        StringTokenizer toks = new StringTokenizer(spPersondets, ((char) 3) + "");
        // As in savePersonXML, this runs before the try, so empty input throws
        // NoSuchElementException to the caller.
        String sPersondets = toks.nextToken();
        SAXBuilder builder;
        Element root = null;
        Element retIdxs = null;

        Statement stmt;
        String sSql = "";

        try {

            // Build up a tree
            builder = new SAXBuilder(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = builder.build(new StringReader(sPersondets)).getRootElement();

            // root is the person xml
            retIdxs = new Element("person");
            retIdxs.setAttribute("version", PosUtils.getAp21VersionNumber(false));

            List<String> peridxs = new ArrayList<>();

            Element person = root;

            // Get the standard xml - note if we ever scale to more than one phone
            // number etc. The update/insert logic will get much more complex
            String mainPhone = "";
            String email = "";
            // On this path the location is required; without one getChild returns null and the
            // save ends with an error element.
            List phonenums = person.getChild("locn").getChildren("phonenum");
            for (int i = 0; i < phonenums.size(); i++) {
                if (((Element) phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("154")) {
                    mainPhone = ((Element) phonenums.get(i)).getText();
                } else if (((Element) phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("159")) {
                    email = ((Element) phonenums.get(i)).getText();
                }
            }

            // When saving a new person, look for matching local people
            // and return them instead of creating a duplicate.
            if (person.getAttribute("peridx") == null) {
                // Unlike savePersonXML, the duplicate search runs for every new person regardless
                // of connectivity, and any matches are returned in place of an insert.
                peridxs = localPersonCheck(conn, email, mainPhone, person);
                if(peridxs == null) {
                	return null;
                }
                if (peridxs.size() > 0) {
                    return getPeopleXML(conn, String.join(",", peridxs));
                }
            }

            if (retIdxs.getAttribute("error") == null && (retIdxs.getChild("member") == null || retIdxs.getChild("member").getAttribute("error") == null)) {

                // Only new people can be saved offline
                boolean bExistingPerson = person.getAttribute("peridx") != null;
                boolean bInsertPerson = !bExistingPerson;
                if (bInsertPerson) {
                    // The offline index is the XPERSON sequence value with a minus sign, so 15
                    // becomes "-15"; the negative sign later selects the "S" card number format.
                    person.setAttribute("peridx", "-" + sParams.nextVal("XPERSON"));
                } else {
                    throw new IllegalStateException("Cannot modify people offline");
                }

                // Insert new person
                if (bInsertPerson) {

                    String widx = PosUtils.StringToSqlString(String.valueOf(sParams.getStoreIdx()));

                    if (bExistingPerson) {
                        throw new IllegalStateException("Cannot modify people offline");
                    } else {
                        person.setAttribute("widx", widx);
                    }

                    Element locn = null;
                    if (person.getChild("locn") != null) {
                        locn = person.getChild("locn");
                    }

                    String main_phone = "";
                    String new_email = "";
                    String other_phone = "";
                    String work_phone = "";

                    if(locn != null) {
                        // Four phonenum types are mapped to columns: "154" to MAIN_PHONE, "159" to
                        // EMAIL, "536" to WORK_PHONE and "631" to OTHER_PHONE; other types are
                        // ignored and a later entry of the same type wins.
                        List phonenumbers = locn.getChildren("phonenum");
                        for (int i = 0; i < phonenumbers.size(); i++) {
                            Element phonenum = (Element) phonenums.get(i);
                            if (phonenum.getAttribute("phonetyidx").getValue().equals("154")) {
                                main_phone = phonenum.getText();
                            } else if (phonenum.getAttribute("phonetyidx").getValue().equals("159")) {
                                new_email = phonenum.getText();
                            } else if (phonenum.getAttribute("phonetyidx").getValue().equals("536")) {
                                work_phone = phonenum.getText();
                            } else if (phonenum.getAttribute("phonetyidx").getValue().equals("631")) {
                                other_phone = phonenum.getText();
                            }
                        }
                    }

                    // Inserts just the nessesary values into person table
                    // Normal person data in person_offline table
                    stmt = conn.createStatement();
                    try {
                        // Only the index, active flag, names and postcode go into PERSON.
                        // firstname, surname and the location postcode are all required, because a
                        // missing attribute throws on getValue.
                        sSql = "INSERT INTO PERSON( PERIDX, ACTIVE, FIRSTNAME, SURNAME, POSTCODE ) "
                                + " VALUES ( "
                                + person.getAttribute("peridx").getValue() + ", 1, "
                                + PosUtils.StringToSqlString(person.getAttribute("firstname").getValue()) + ", "
                                + PosUtils.StringToSqlString(person.getAttribute("surname").getValue()) + ", "
                                + PosUtils.StringToSqlString(locn.getAttribute("postcode").getValue())
                                + " ) ";

                        stmt.executeUpdate(sSql);
                    } finally {
                        stmt.close();
                    }

                    stmt = conn.createStatement();
                    try {
                        // PERSON_OFFLINE requires a numeric upmemidx and the dob, jobtitle, sex
                        // and privacy attributes, plus adrs1, adrs2, city, state and country on
                        // the location; any missing one throws and the save ends as an error.
                        // getPerson falls back to MAIN_PHONE and EMAIL from this table when PERSON
                        // has no encrypted values.
                        stmt.executeUpdate(
                                "INSERT INTO PERSON_OFFLINE "
                                        + " ( PERIDX, CREATED_MEMIDX, CDAT, DOB, JOBTITLE, "
                                        + " SEX, PRIVACY, ADRS1, ADRS2, CITY, STATE, COUNTRY, "
                                        + " MAIN_PHONE, EMAIL, WORK_PHONE, OTHER_PHONE, "
                                        + " WIDX"
                                        + " ) VALUES ("
                                        + person.getAttribute("peridx").getValue() + ", "
                                        + toSqlNumber(person.getAttribute("upmemidx").getValue()) + ", "
                                        + " CURRENT_TIMESTAMP , "
                                        + PosUtils.StringToSqlString(person.getAttribute("dob").getValue()) + ", "
                                        + PosUtils.StringToSqlString(person.getAttribute("jobtitle").getValue()) + ", "
                                        + PosUtils.StringToSqlString(person.getAttribute("sex").getValue()) + ", "
                                        + PosUtils.StringToSqlString(person.getAttribute("privacy").getValue()) + ", "
                                        + PosUtils.StringToSqlString(locn.getAttribute("adrs1").getValue()) + ", "
                                        + PosUtils.StringToSqlString(locn.getAttribute("adrs2").getValue()) + ", "
                                        + PosUtils.StringToSqlString(locn.getAttribute("city").getValue()) + ", "
                                        + PosUtils.StringToSqlString(locn.getAttribute("state").getValue()) + ", "
                                        + PosUtils.StringToSqlString(locn.getAttribute("country").getValue()) + ", "
                                        + PosUtils.StringToSqlString(main_phone) + ", "
                                        + PosUtils.StringToSqlString(new_email) + ", "
                                        + PosUtils.StringToSqlString(work_phone) + ", "
                                        + PosUtils.StringToSqlString(other_phone) + ", "
                                        + sParams.getStoreIdx()
                                        + " ) ");
                    } finally {
                        stmt.close();
                    }

                    if (!bExistingPerson) { // copy like reference details only for non-existing persons
                        // Always runs here, since this path only ever inserts people that arrived
                        // without an index.
                        Utils.CopyLikeReferences(conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 12, "PERSON", "PERIDX", person.getAttribute("peridx").getLongValue());
                    }

                    // Only non-empty references are written, with the same single-UPDATE
                    // construction as the online insert path.
                    if (person.getChild("references") != null) {
                        Element refs = person.getChild("references");
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            Attribute ref = refs.getAttribute("ref" + i);
                            if (ref != null && !StringUtils.isNullOrEmpty(ref.getValue())) {
                                sb.append(String.format(" REF%s = %s,", String.valueOf(i), PosUtils.StringToSqlString(ref.getValue())));
                            }
                        }
                        if (sb.length() > 0) {
                            sb.delete(sb.length() - 1, sb.length());
                            sb.insert(0, "UPDATE PERSON SET ");
                            sb.append(" WHERE PERIDX = " + person.getAttribute("peridx").getValue());
                            try (Statement stmt1 = conn.createStatement()) {
                                stmt1.execute(sb.toString());
                            }
                        }
                    }

                    // Each "card" with a template_idx and each of its "field" elements with a
                    // field_idx becomes one PERSON_OFFLINE_CUSTOM_DATA row; cards or fields
                    // missing their index are skipped silently.
                    Element customDataElement = person.getChild("custom_data");
                    if (customDataElement != null) {
                        for (Object template : customDataElement.getChildren("card")) {
                            Element templateElement = (Element) template;
                            if (!XMLUtils.hasValue(templateElement, "template_idx")) {
                                continue;
                            }

                            for (Object field : templateElement.getChildren("field")) {
                                Element fieldElement = (Element) field;
                                if (!XMLUtils.hasValue(fieldElement, "field_idx")) {
                                    continue;
                                }

                                String value;
                                // Tag list fields store their tag indexes joined by commas with
                                // empty ones dropped, so tags "3", "" and "7" give "3,7"; any
                                // other field type stores its value as given.
                                if ("TagList".equals(XMLUtils.getValue(fieldElement, "type"))) {
                                    List<String> tagList = new ArrayList<>();
                                    for (Object tag : fieldElement.getChildren("tag")) {
                                        String tagIdx = XMLUtils.getValue((Element) tag, "idx");
                                        if (!StringUtils.isNullOrEmpty(tagIdx)) {
                                            tagList.add(tagIdx);
                                        }
                                    }
                                    value = String.join(",", tagList);
                                } else {
                                    value = XMLUtils.getValue(fieldElement, "value");
                                }

                                SqlQuery.executeUpdate(conn,
                                        "INSERT INTO PERSON_OFFLINE_CUSTOM_DATA(PERIDX, FIELDIDX, TEMPLATEIDX, FIELD_VALUE) VALUES (?, ?, ?, ?)",
                                        XMLUtils.getValue(person, "peridx"),
                                        XMLUtils.getValue(fieldElement, "field_idx"),
                                        XMLUtils.getValue(templateElement, "template_idx"),
                                        value);
                            }
                        }
                    }
                }

                // Loyalty card save
                retIdxs.setAttribute((Attribute) person.getAttribute("peridx").clone());

                // Cards follow the same deactivate, number, duplicate-check and update-or-insert
                // steps as the online save, except that the update matches on loyalidx alone.
                List loyaltys = person.getChildren("perloyalty");
                for (int i = 0; i < loyaltys.size(); i++) {
                    Element loyalty = (Element) loyaltys.get(i);

                    // Mark node as inactive
                    if (loyalty.getAttribute("loyalidx") != null && loyalty.getAttribute("rcidx") == null) {
                        stmt = conn.createStatement();
                        try {
                            stmt.executeUpdate("UPDATE PERLOYALTY SET \"ACTIVE\"=0 WHERE LOYALIDX = " + toSqlNumber(loyalty.getAttribute("loyalidx").getValue()));
                        } finally {
                            stmt.close();
                        }

                    } else {
                        // Generate missing cardno
                        if (loyalty.getAttribute("cardno") == null) {
                            String sPeridx = person.getAttribute("peridx").getValue();
                            if (sPeridx.startsWith("-")) {
                                // Offline people always have a negative index, so generated card
                                // numbers here always take the "L", text, "S", store number, index
                                // form, for example "LGOLDS515" for peridx "-15" at store 5.
                                loyalty.setAttribute("cardno", "L" + loyalty.getText() + "S" + sParams.getStore().getStoreNo() + sPeridx.substring(1));
                            } else {
                                loyalty.setAttribute("cardno", "L" + loyalty.getText() + sPeridx);
                            }
                        }

                        //Check if card already exists
                        boolean cardAlreadyExists = false;
                        try (SqlQuery sql = new SqlQuery(conn, "SELECT LOYALIDX FROM PERLOYALTY " +
                                " WHERE CARDNO = " + PosUtils.StringToSqlString(loyalty.getAttribute("cardno").getValue()) +
                                " AND PERIDX <> " + retIdxs.getAttribute("peridx").getValue() + " AND \"ACTIVE\"=1")) {
                            if(sql.next()) {
                                cardAlreadyExists = true;
                                retIdxs.addContent(new Element("perloyalty")
                                        .setAttribute("error", "CardNo already in use")
                                        .setAttribute((Attribute) loyalty.getAttribute("cardno").clone()));
                            }
                        }

                        if(!cardAlreadyExists) {
                            Date dExpiry = null;
                            PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);

                            if (loyalty.getAttribute("expiry") != null && !loyalty.getAttribute("expiry").getValue().equals("")) {
                                try {
                                    dateFormatter.setTimestampInternal(loyalty.getAttribute("expiry").getValue());
                                } catch (Exception e) {
                                }
                                if (dateFormatter.getTimestamp() != null) {
                                    dExpiry = new java.sql.Date(dateFormatter.getTimestamp().getTime());
                                }
                            }

                            boolean bInsertLoyalty = (loyalty.getAttribute("loyalidx") == null);

                            if (bInsertLoyalty) {
                                if (loyalty.getAttribute("prefetch_loyalidx") != null) {
                                    loyalty.setAttribute("loyalidx", loyalty.getAttributeValue("prefetch_loyalidx"));
                                } else {
                                    loyalty.setAttribute("loyalidx", "-" + sParams.nextVal("XPERLOYALTY"));
                                }
                            } else {
                                try (PreparedStatement prepStmt = conn.prepareStatement(
                                        "UPDATE PERLOYALTY SET RCIDX = ?, EXPIRY = ?, CARDNO = ? WHERE LOYALIDX = ?")) {
                                    prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()));
                                    prepStmt.setDate(2, dExpiry);
                                    prepStmt.setString(3, loyalty.getAttribute("cardno").getValue());
                                    prepStmt.setLong(4, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()));
                                    prepStmt.execute();
                                    bInsertLoyalty = (prepStmt.getUpdateCount() == 0);
                                }
                            }

                            if (bInsertLoyalty) {
                                try (PreparedStatement prepStmt = conn.prepareStatement(
                                        "INSERT INTO PERLOYALTY (" +
                                                "LOYALIDX, PERIDX, RCIDX, EXPIRY, CARDNO, WIDX, \"ACTIVE\"" +
                                                ") VALUES (?, ?, ?, ?, ?, ?, 1)")) {
                                    prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()));
                                    prepStmt.setLong(2, PosUtils.longVal(person.getAttribute("peridx").getValue()));
                                    prepStmt.setLong(3, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()));
                                    prepStmt.setDate(4, dExpiry);
                                    prepStmt.setString(5, loyalty.getAttribute("cardno").getValue());
                                    if (loyalty.getAttribute("loyalidx").getValue().startsWith("-")) {
                                        prepStmt.setLong(6, sParams.getStoreIdx());
                                    } else {
                                        prepStmt.setNull(6, Types.NUMERIC);
                                    }
                                    prepStmt.executeUpdate();
                                }
                            }

                            retIdxs.addContent(new Element("perloyalty")
                                    .setAttribute((Attribute) loyalty.getAttribute("loyalidx").clone())
                                    .setAttribute((Attribute) loyalty.getAttribute("cardno").clone()));
                        }
                    }
                }

                stmt = conn.createStatement();
                try {
                    // The YPERSON row links a new XYPERSON sequence value to the person and is
                    // written last, so it exists only when every earlier statement succeeded.
                    stmt.executeUpdate("INSERT into YPERSON(YPERIDX, PERIDX)"
                            + "values(" + sParams.nextVal("XYPERSON") + ", " + person.getAttribute("peridx").getValue() + ")");
                } finally {
                    stmt.close();
                }
            }

        } catch (Exception e) {
            PosUtils.logError(e);
            Element elem = new Element("error");
            return (elem.setAttribute("desc", e.toString()));
        }

        return (retIdxs);
    }

    /**
     * Returns the indexes of active people who look like the person being saved, or an empty list
     * when no encryption key exists. The query needs matching first and last names ignoring case,
     * narrowed by the phone filter, while the email filter is OR-ed in. Since AND binds tighter
     * than OR, an email hit matches whatever the name is. With email hits {5} and phone hits {9},
     * it finds person 9 if the names match, plus person 5. The person element must carry firstname
     * and surname.
     */
    public static List<String> localPersonCheck(Connection conn, String email, String mainPhone, Element person) throws SQLException {
        List<String> peridxs = new ArrayList<>();
        String matchingIdx = "";
        String emailUniqueFilter = "";
        if (PersonCrypt.getInstance().keyExists()) {
            String[] filters = checkBlindIndexes(email, mainPhone);
            emailUniqueFilter = filters[0];
            matchingIdx = filters[1];

            String sql = " SELECT P.PERIDX "
                    + " FROM PERSON P"
                    + " WHERE P.\"ACTIVE\" = 1 "
                    + // Bit of a hack due to blind index collision, secondary match on name and phone
                    " AND ( UPPER(P.FIRSTNAME) = UPPER(" + PosUtils.StringToSqlString(person.getAttribute("firstname").getValue()) + ") "
                    + " AND UPPER(P.SURNAME) = UPPER(" + PosUtils.StringToSqlString(person.getAttribute("surname").getValue()) + ") "
                    + matchingIdx + emailUniqueFilter
                    + " ) "
                    + sParams.sWhseRefSecWherePERSON;

            // Every row is collected, so several matching people can be returned and the caller
            // then shows all of them instead of saving.
            try (SqlQuery sqlQuery = new SqlQuery(conn, sql)) {
                while (sqlQuery.next()) {
                    peridxs.add(sqlQuery.getString(1));
                }
            }
        }
        return peridxs;
    }

    /**
     * Builds two SQL fragments from blind-index searches: index 0 is an OR filter for exact email
     * matches, and index 1 is an AND filter for phone matches on the last nine digits. With phone
     * hits {4, 4, 9} the duplicates collapse to 4 and 9. An empty phone instead requires the
     * stored PHONE to be null or empty, and a phone with no hits adds no phone condition, leaving
     * the names to decide. Both arguments must be non-null because isEmpty is called on them.
     */
    public static String[] checkBlindIndexes(String email, String phone) {
        String emailUniqueFilter = "";
        String matchingIdxs;
        if (!email.isEmpty()) {
            List<String> emailPeridxs = PersonCrypt.getInstance().searchEmail(SP.sParams.conn, email, StringTransform.NO_TRANSFORMATION);
            if (emailPeridxs.size() > 0) {
                emailUniqueFilter = " OR P.PERIDX IN ( " + String.join(",", emailPeridxs) + " ) ";
            }
        }

        List<String> matchingPeridxs = new ArrayList<>();
        // The phone search skips the blind index entirely for an empty phone and uses an empty
        // list instead.
        List<String> phonePeridxs = !phone.isEmpty() ? PersonCrypt.getInstance().searchPhone(SP.sParams.conn, phone, PersonCrypt.PHONE_TRANSFORM_LAST9) : new ArrayList<>();
        matchingPeridxs.addAll(phonePeridxs);
        // The set removes duplicate indexes but has no defined order, so the order inside the IN
        // list can vary between calls.
        Set<String> uniqueIdxs = new HashSet<>(matchingPeridxs);
        matchingIdxs = "";
        if (uniqueIdxs.size() > 0) {
            matchingIdxs = " AND P.PERIDX IN ( " + String.join(",", uniqueIdxs) + " ) ";
        } else if(phone.isEmpty()) {
            matchingIdxs = " AND COALESCE(P.PHONE, '') = '' ";
        }
        return new String[] { emailUniqueFilter, matchingIdxs };
    }

}
