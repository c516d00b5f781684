package solaris.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unix.utils.credentials.InvalidUserEntry;
import unix.utils.credentials.LocalCredentialsProvider;
import unix.utils.credentials.Password;
import unix.utils.credentials.User;
import unix.utils.credentials.ldap.LDAPCredentialsProvider;

/**
 * Last Login Collector
 *
 * Provides last login collection for the Solaris platform
 */
public class LastLoginV2 extends CollectorV2 {

    /**
     * The release number of the V2 collector. <br>
     * 
     */
    private static final int RELEASE = 1;
    /**
     * Entries here are matched by index with TABLE_DEFINITION.
     */
    private static final String[] TABLENAME = new String[] { "SOLARIS_LAST_LOGIN_V2" };
    private static final String DESCRIPTION = 
    "Return data about users last login and account validity (date, terminal, hostname, expired date, max inactive days)";

    private static final String PARAM_PROCESS_LDAP_INFO = "PROCESS_LDAP_INFO";
    private static final String PARAM_USERS = "USERS";
    private static final String PARAM_EXCLUDE = "EXCLUDE";
    private static final String[] PARAMETERS = new String[] { PARAM_USERS,PARAM_EXCLUDE, PARAM_PROCESS_LDAP_INFO };
    private static final String COMPATIBLE_OS[] = { "SUNOS" };

    private final static int LAST_LOGIN_USERNAME_MAX_LENGTH = 32;
    private final static int LAST_LOGIN_TERMINAL_MAX_LENGTH = 8;
    private final static int LAST_LOGIN_HOSTNAME_MAX_LENGTH = 16;
    private final static int LAST_LOGIN_DATE_LENGTH = 4;

    private final static int ERROR = -1;
    private final static int NO_ERROR = 0;
    private final static int EOF = 1;

    /**
     * This is static and shared by all instances. It is reset at the start of each run and
     * incremented while users are added.
     */
    private static int nbErrors = 0;

    private final static String LAST_LOGIN_FILE = "/var/adm/lastlog";
    /**
     * Each lastlog record is a 4-byte login time, an 8-byte terminal and a 16-byte host name, 28
     * bytes in all. The record for UID N starts at N * 28, so UID 100 is read at offset 2800.
     */
    private final static int LAST_LOGIN_RECORD_LENGTH = LAST_LOGIN_DATE_LENGTH + LAST_LOGIN_TERMINAL_MAX_LENGTH + LAST_LOGIN_HOSTNAME_MAX_LENGTH;

    private static long now;
    private final static long MS_PER_DAY = 24 * 3600 * 1000;

    /**
     * lastlog is read in the host's native byte order. RandomAccessFile.readInt is always
     * big-endian, so little-endian hosts reverse its bytes. Either way the end of the
     * file throws EOFException.
     */
    private static boolean isLittleEndian = "little".equalsIgnoreCase(System.getProperty("sun.cpu.endian"));

    private static final CollectorTable.Column[][] TABLE_DEFINITION = { 
        { new CollectorTable.Column("USER_ID", Types.INTEGER, 0),
            new CollectorTable.Column("USER_NAME", Types.VARCHAR, LAST_LOGIN_USERNAME_MAX_LENGTH),
            new CollectorTable.Column("LAST_LOGIN_DATE", Types.TIMESTAMP, 0),
            new CollectorTable.Column("TERMINAL", Types.VARCHAR, LAST_LOGIN_TERMINAL_MAX_LENGTH),
            new CollectorTable.Column("HOST_NAME", Types.VARCHAR, LAST_LOGIN_HOSTNAME_MAX_LENGTH),
            new CollectorTable.Column("EXPIRED_DATE", Types.TIMESTAMP, 0),
            new CollectorTable.Column("MAX_INACTIVE", Types.INTEGER, 0),
            new CollectorTable.Column("IS_ACTIVE", Types.SMALLINT, 0),
            new CollectorTable.Column("ERROR", Types.INTEGER, 0),
            new CollectorTable.Column("USER_TYPE", Types.SMALLINT, 0)
        }
    };

    private final String COLLECTOR_NAME = this.getClass().getName();

    /**
     * Name of the File containing the message of the collector and its corresponding parameters
     * resolved through the properties. <br>
     * This file could be find at com/ibm/jac/msg/CollectorMessages.properties
     */
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    private Logger log = new Logger(this);

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jac.CollectorV2#getCompatibleOS()
     */
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jac.CollectorV2#getReleaseNumber()
     */
    public int getReleaseNumber() {
        return RELEASE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jac.CollectorV2#getDescription()
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jac.CollectorV2#getParameters()
     */
    public Vector getParameters() {
        Vector params = new Vector();
        params.addAll(Arrays.asList(PARAMETERS));
        return params;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jac.CollectorV2#getTables()
     */
    public CollectorTable[] getTables() {
        CollectorTable table[] = new CollectorTable[TABLENAME.length];

        for (int i = 0; i < TABLENAME.length; i++) {
            table[i] = new CollectorTable(TABLENAME[i]);
            for (int k = 0; k < TABLE_DEFINITION[i].length; k++) {
                table[i].addColumn(TABLE_DEFINITION[i][k]);
            }
        }

        return table;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jac.CollectorV2#executeV2()
     */
    public Message[] executeV2() {
        // Trace Entry and Version information
        log.setAppendToStdout(true);
        log.logCollectorEntryInformation();

        Message[] messageArray = null;

        try {
            messageArray = internalExecute();
        } catch (CollectorException ce) {
            // Failures are returned as error messages instead of being thrown to the caller.
            return ce.getErrorMessages(this);
        } catch (Exception e) {
            return CollectorException.createErrorMessagesFromException(this, e);
        }

        // Display the return messages into Logs if debug = true
        log.logResultMessages(messageArray);

        return messageArray;
    }

    /**
     * internal execute() method
     * 
     * @return Message[] the messages filled with the last login information
     * @throws CollectorException if a parameter is invalid or the last login file can't be read
     */
    public Message[] internalExecute() throws CollectorException {

        CollectorTable[] table = getTables();
        // initialize the number of errors
        nbErrors = 0;

        // Create a Message array with length = 1 corresponding to the size of
        // the table array
        Vector columns[] = new Vector[TABLENAME.length];
        Message messArray[] = new Message[TABLENAME.length];

        // For each table
        for (int k = 0; k < TABLENAME.length; k++) {
            // Create a new message for each table based on the name of the
            // table
            messArray[k] = new Message(TABLENAME[k]);

            // Extract the columns information for a better manipulation
            columns[k] = table[k].getColumns();
            // The first row of each message holds the column names. Data rows follow it.
            String[] names = new String[columns[k].size()];

            for (int p = 0; p < columns[k].size(); p++)
                names[p] = ((CollectorTable.Column) columns[k].elementAt(p)).getName();

            // add the column headers to the message
            messArray[k].getDataVector().addElement(names);
        }

        // Create a message reference on the first message
        Vector mess = messArray[0].getDataVector();

        CollectorParameter[] parms = null;
        List userList = new ArrayList();

        // retrieve the filter
        parms = new CollectorParameter[] {
            new CollectorParameter(PARAM_USERS, this, 0,
                    0, CollectorParameter.TYPE_TEXT, null),
            new CollectorParameter(PARAM_EXCLUDE, this, 0,
                    1, CollectorParameter.TYPE_BOOLEAN, new Boolean(false)),
            new CollectorParameter(PARAM_PROCESS_LDAP_INFO, this, 0,
                    1, CollectorParameter.TYPE_NUMBER, new Integer(0))};

        ParameterParser pp = new ParameterParser(this);
        Hashtable paramHash = pp.parseParameters(parms);

        for (Iterator iter = ((Vector) paramHash.get(PARAM_USERS)).iterator(); iter.hasNext();) {
            String userName = (String) iter.next();
            // Blank entries are ignored and names are trimmed before matching.
            if (userName != null && userName.trim().length() > 0) userList.add(userName.trim());
        }

        /* Only include/exclude the specified users */
        boolean exclude = ((Boolean) ((Vector) paramHash.get(PARAM_EXCLUDE)).get(0)).booleanValue();
        Vector value = (Vector) paramHash.get(PARAM_PROCESS_LDAP_INFO);
        Integer ldapValue = new Integer(0);
        // PROCESS_LDAP_INFO defaults to 0 when it is not supplied.
        if(value.size() > 0) {
            ldapValue = (Integer) value.get(0);            
        }

        // Only 0 and 1 are accepted. Any other value aborts the run with HCVHC0030E.
        if (ldapValue.intValue() != 0 && ldapValue.intValue() != 1) {
            throw new CollectorException("HCVHC0030E", COMMON_MESSAGE_CATALOG,
                    "An incorrect value {0} for parameter {1} was specified.",
                    new Object[] {ldapValue, PARAM_PROCESS_LDAP_INFO});
        }

        HashMap recordsMap = new HashMap();

        // The current time is taken once per run, so every user's inactivity is measured against
        // the same instant.
        now = (new Date()).getTime();

        List localUsers = null;
        List remoteUsers = null;

        // Get the local source of users
        localUsers = new  LocalCredentialsProvider(this, true).retrieveUsers(false, true);
        addUsersToMap(localUsers, false, userList, exclude, recordsMap);

        // LDAP users are read only when PROCESS_LDAP_INFO is 1. Users also returned locally are
        // removed first so they are not reported twice. The rest are tagged with type 1.
        if(ldapValue.intValue() == 1) {
            log.debug("Retrieving LDAP users for Solaris");
            // Get the remote LDAP source of users
            remoteUsers = new LDAPCredentialsProvider(this).retrieveUsers(false, true);
            // Delete local users from remote users list
            remoteUsers.removeAll(localUsers);
            //add remote users into the table
            addUsersToMap(remoteUsers, true, userList, exclude, recordsMap);
        }

        // This must run after both user sources are merged, since it only reads the records
        // present in the map. The error summary row depends on the count gathered while adding
        // users, so it is appended after the file is read.
        readLastLoginFile(mess, recordsMap);

        // if some errors has been raised, create a new line with all null value and the
        // error code corresponding
        if (nbErrors > 0)
            mess.addElement(new Object[] {null, null, null, null, null, null, null, null, new Integer(nbErrors), null});

        return messArray;
    }

    /**
     * Read the OS file to retrieve system users' last login information
     * 
     * @param mess
     *            the filled message
     * @param recordsMap
     *            the map of the last login records to process
     */
    private void readLastLoginFile(Vector mess, HashMap recordsMap) throws CollectorException {
        LastLoginRecord record;
        int retVal;
        Object[] records;
        RandomAccessFile lastLoginFile;
        int unreadRecords = 0;

        try {
            // A missing lastlog file aborts the collection with HCVHC0003E instead of returning
            // partial data.
            lastLoginFile = new RandomAccessFile(new File(LAST_LOGIN_FILE), "r");
        } catch (FileNotFoundException e) {
            log.error(LAST_LOGIN_FILE + " not found on the system");
            stackTrace(e, COLLECTOR_NAME, "readLastLoginFile");
            throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.",
                    new Object[] {LAST_LOGIN_FILE});
        }

        log.debug("Starting reading file: " + LAST_LOGIN_FILE);

        try {
            // Records are sorted by UID, ascending. Once a seek lands past the end of the file,
            // every later UID is past it too. Records with no UID sort first.
            records = recordsMap.values().toArray();
            Arrays.sort(records);

            for (int i = 0; i < records.length; i++) {
                record = (LastLoginRecord) records[i];
                // A user without a UID cannot be located in lastlog. It is output with only its
                // name and shadow data.
                if (record.userId != null) {
                    //  go to offset corresponding to user ID
                    lastLoginFile.seek(record.userId.intValue() * LAST_LOGIN_RECORD_LENGTH);
                    log.debug("Seek to UserID: " + record.userId);
                    retVal = readLastLoginRecord(lastLoginFile, record);
                    switch (retVal) {
                       // A record that failed to read is left out of the output entirely.
                       case ERROR:
                           unreadRecords++;
                           break;
                       case NO_ERROR:
                           mess.addElement(record.toArray());
                           break;
                       // End of file was reached. The do-while adds the current record and every
                       // remaining one without their login data. It leaves i equal to records.length,
                       // which also ends the for loop.
                       case EOF:
                           // Prevent too many exceptions when doing multiple seek beyond end of file
                           do {
                               mess.addElement(((LastLoginRecord)records[i++]).toArray());
                           } while (i < records.length);
                           break;
                    }
                } else {
                    mess.addElement(record.toArray());
                    log.debug("User: " + record.userName + " doesn't have UID");
                }
            }
        } catch (IOException e) {
            log.error("An error occurred reading the file " + LAST_LOGIN_FILE);
            stackTrace(e, COLLECTOR_NAME, "readLastLoginFile");
            throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.",
                    new Object[] {LAST_LOGIN_FILE});
        } finally {
            try {
                // Errors on close are ignored so they cannot mask the result or an earlier
                // exception.
                if (lastLoginFile != null) lastLoginFile.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Add users retrieved from CredentialsProvider to the Map of Last Login Records to Process
     * 
     * @param users List of the users to process
     * @param isLdap flag used to tag whether the user is an LDAP user or a local user
     * @param userList List of user to keep or to exclude, based on the exclude flag
     * @param exclude Boolean to know if we are in include or exclude mode
     * @param recordsMap the map of user to which we add the list of users
     */
    
    private void addUsersToMap(List users, boolean isLdap, List userList, boolean exclude, Map recordsMap) {
        LastLoginRecord record;
        User user;
        
        // adds the users into the map with their name and default parameters
        for (int j = 0; j < users.size(); j++) {
            user = (User)users.get(j);
            // Unparsable entries produce no row. They only raise the error count reported in the
            // summary row.
            if (user instanceof InvalidUserEntry) {
                nbErrors++;
            } else {
                boolean add;

                // An empty USERS list keeps every user. Otherwise the list is an include list, or
                // an exclude list when EXCLUDE is true.
                if (userList.isEmpty()==false) {
                    if (userList.contains(user.getUserName()))
                        add = !exclude;
                    else
                        add = exclude;
                } else
                    add = true;

                if (add) {
                    log.debug("Adding user " + user.getUserName() + " to list");
                    record = new LastLoginRecord();

                    // Names are cut to 32 characters to fit the USER_NAME column.
                    record.userName = user.getUserName().substring(0, Math.min(user.getUserName().length(),
                            LAST_LOGIN_USERNAME_MAX_LENGTH));
                    record.userId = user.getUid();
                    record.type = isLdap ? new Integer(1) : new Integer(0);

                    Password userPassInfo = user.getPassword();

                    // Adding information from /etc/shadow
                    if(userPassInfo != null) {
                        
                        // A value of -1 means unset and is stored as null, which also turns off
                        // the inactivity check.
                        record.maxInactive = userPassInfo.getShadowMax() != -1 ? new Integer(userPassInfo.getShadowMax()) : null;
                        
                        // The shadow expire value is a day count since 1970-01-01. One day is
                        // added, so the timestamp is the start of the following day. For example,
                        // 19000 becomes 19001 * 86400000 ms. A value of -1 means unset and gives
                        // null.
                        record.expiredDate = userPassInfo.getShadowExpire() != -1 ? new java.sql.Timestamp(
                                userPassInfo.getShadowExpire() * MS_PER_DAY + MS_PER_DAY) : null;
                        
                        record.existInShadow = true;
                    } else {
                        record.existInShadow = false;
                    }
                
                    // The map is keyed by the truncated user name. A later user with the same name
                    // replaces the earlier record, and LDAP users are added after local ones.
                    recordsMap.put(record.userName, record);
                }
            }
        }        
    }

    /**
     * Get the index of the first null byte
     * 
     * @param buffer byte Array of bytes
     * @return int Returns the index position of the first appearance of a null byte
     */
    private int indexFirstNullByte(byte[] buffer) {

        int i = 0;

        while (i < buffer.length && buffer[i] != 0) {
            i++;
        }

        return i;
    }

    /**
     * Read the last login record at the current file position and retrieve the last login user
     * information (last login time + last terminal used + last host logged from).
     * 
     * Data extracted from the file are put into the Record object variable named record
     * 
     * @param lastlogfile RandomAccessFile positioned on the user's record
     * @param record LastLoginRecord
     * @return int NO_ERROR, ERROR or EOF
     */
    private int readLastLoginRecord(RandomAccessFile lastlogfile, LastLoginRecord record) {
        byte[] terminalByteArray = new byte[LAST_LOGIN_TERMINAL_MAX_LENGTH];
        byte[] hostNameByteArray = new byte[LAST_LOGIN_HOSTNAME_MAX_LENGTH];
        long lastLoginTime;
        
        String terminal;
        String hostName;

        try {
            if (isLittleEndian) {
                //endian conversion for 4 bytes date
                lastLoginTime = Integer.reverseBytes(lastlogfile.readInt());
            } else {
                //permit to read directly the lastLoginTime
                lastLoginTime = lastlogfile.readInt();
            }

            //Format to cardinal used when writing it to DB
            lastLoginTime *= 1000;
            // The stored value is in seconds and was scaled to milliseconds above. Zero means the
            // user never logged in. Date, terminal and host stay null and the record still counts
            // as read, so it gets a row.
            if (lastLoginTime != 0) {

                // A short read means the record is truncated. It is reported as ERROR and the user
                // gets no row.
                if (lastlogfile.read(terminalByteArray) != LAST_LOGIN_TERMINAL_MAX_LENGTH) {
                    log.error("Can't read terminal (offset: " + lastlogfile.getFilePointer() + ")");
                    return ERROR;
                }

                if (lastlogfile.read(hostNameByteArray) != LAST_LOGIN_HOSTNAME_MAX_LENGTH) {
                    log.error("Can't read hostname (offset: " + lastlogfile.getFilePointer() + ")");
                    return ERROR;
                }

                // Fields are NUL-padded. The text is cut at the first NUL byte, or kept at full
                // width if there is none, and decoded with the platform default charset.
                terminal = new String(terminalByteArray).substring(0, indexFirstNullByte(terminalByteArray));
                hostName = new String(hostNameByteArray).substring(0, indexFirstNullByte(hostNameByteArray));

                log.info("Terminal: " + terminal + " - Hostname: " + hostName + " -- offset: "
                        + lastlogfile.getFilePointer());
                
                record.date = new java.sql.Timestamp(lastLoginTime);
                // This must follow the date assignment, because calculateIsActive does nothing
                // while date is null.
                record.calculateIsActive();
                record.terminal = terminal;
                record.hostName = hostName;
            }
        } catch (EOFException eof) {
            log.debug("Reach end of file " + LAST_LOGIN_FILE);
            return EOF;
        } catch (IOException ioe) {
            stackTrace(ioe, COLLECTOR_NAME, "readLastLoginRecord");
            return ERROR;
        }

        return NO_ERROR;
    }

    /**
     * LastLoginRecord class
     */
    static class LastLoginRecord implements Comparable {

        Long userId;
        String userName;
        Timestamp date;
        String terminal;
        String hostName;
        Timestamp expiredDate;
        Integer maxInactive;
        Integer type;
        Boolean isActive = Boolean.TRUE;
        int error;
        boolean existInShadow = false;

        /**
         * compareTo
         * 
         * @source java.lang.Comparable
         */
        public int compareTo(Object other) {

            // Records without a UID order before all others and equal to each other. Two records
            // with UIDs compare by UID.
            if (userId != null && other != null && other instanceof LastLoginRecord) {

                LastLoginRecord otherUser = (LastLoginRecord)other;
                
                if (otherUser.userId != null) return userId.compareTo(otherUser.userId);
                else return 1;
                
            } else if (userId == null && (other == null
                    || other instanceof LastLoginRecord && ((LastLoginRecord) other).userId == null)) {
                return 0;
            } else if (userId == null) {
                return -1;
            } else {
                return 1;
            }
        }

        /**
         * equals() method
         * 
         * @param: other Object
         * @return boolean Return true is userId match between both object. False
         *         otherwise
         */
        public boolean equals(Object other) {
            // Equality is decided by UID alone, not by user name.
            if (userId != null && other != null && other instanceof LastLoginRecord) {
                return userId.equals(((LastLoginRecord) other).userId);
            } else if (userId == null && other == null) {
                return true;
            } else
                return false;
        }

        /**
         * hashCode() method.
         * 
         * @return int hash code
         */
        public int hashCode() {
            int result = 31;

            if (userName != null) result *= userName.hashCode();

            return result;
        }

        /**
         * toArray() method.
         * 
         * @param: None
         * @return Object[] Array of object representing LastLoginRecord attributes.
         */
        public Object[] toArray() {
            // The element order must match the column order in TABLE_DEFINITION.
            return new Object[] {userId, userName, date, terminal, hostName, expiredDate, maxInactive, isActive,
                    new Integer(error), type};
        }

        /**
         * toString() method.
         * 
         * @param: None
         * @return String String object
         */
        public String toString() {
            return "Username: " + this.userName + " - UserId: " + this.userId;
        }

        /**
         * Verify if the Timestamp date entered is over the maximum inactive period
         * 
         * Set the isActive boolean to false only if the last login is superior to inactive max
         * period
         */
        private void calculateIsActive() {
            if (date != null && maxInactive != null) {
                
                // Get the difference between the current date and lastLoginDate
                int lastLoginGap = (int)((LastLoginV2.now / MS_PER_DAY) - (date.getTime() / MS_PER_DAY));
                // The gap is counted in whole UTC days. With now on day 19010 and the last login
                // on day 19000, the gap is 10. A limit of 10 then marks the user inactive.
                if (lastLoginGap >= maxInactive.intValue())
                    isActive = Boolean.FALSE;
            }
        }
    }

}
