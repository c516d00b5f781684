/*
 * Runs LastLoginV2 end to end against the machine's real passwd and shadow files. Before each test
 * a fresh binary lastlog is written at fixed UID slots. Each run sets parameters as comma-split
 * values and expects a single SOLARIS_LAST_LOGIN_V2 message, checked either for an error or for
 * its rows keyed by user name. The LDAP tests start an in-memory directory on a free local port
 * and write the client file that LDAPCredentialsProvider reads, and both files are removed after
 * every test.
 */
package solaris.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unix.utils.credentials.LocalCredentialsProvider;

/**
 * Runs the collector as the agent does, on the machine's own users, a lastlog written here and,
 * for LDAP, an in-memory directory. Needs root.
 */
public class LastLoginV2Test {

    private static final File LASTLOG = new File("/var/adm/lastlog");
    private static final File CLIENT_FILE = new File("/var/ldap/ldap_client_file");
    /**
     * Taken in seconds once, so the times written to lastlog and the expected Timestamps agree.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private List passwd;

    @Before
    public void writeLastlog() throws Exception {
        LASTLOG.getParentFile().mkdirs();
        // Deleting first drops records from earlier runs, so only the slots written here hold
        // data.
        LASTLOG.delete();
        // Slot 0, for root, is three days old: NOW minus 259200 seconds.
        writeRecord(0, NOW - 3 * 86400, "pts/1", "admin.example");
        // An all-zero record for UID 1, which the test expects to read as never logged in, and it
        // makes the file 56 bytes long, so UID 2 lies past its end.
        writeRecord(1, 0, "", "");
        // Read after lastlog is written so that row counts can be compared with every passwd
        // entry.
        passwd = LocalCredentialsProvider.readLines("/etc/passwd");
    }

    @After
    public void removeFiles() {
        LASTLOG.delete();
        CLIENT_FILE.delete();
    }

    private void writeRecord(int uid, long time, String terminal, String host) throws Exception {
        // A record takes 28 bytes: a 4-byte time, an 8-byte terminal and a 16-byte host, in the
        // machine's own byte order.
        ByteBuffer record = ByteBuffer.allocate(28).order(ByteOrder.nativeOrder());
        // Arrays.copyOf pads with zero bytes or cuts each text to its field width.
        record.putInt((int) time).put(Arrays.copyOf(terminal.getBytes(), 8)).put(Arrays.copyOf(host.getBytes(), 16));
        RandomAccessFile file = new RandomAccessFile(LASTLOG, "rw");
        // The record for a UID sits at uid * 28, so UID 2000 starts at byte 56000 and writing
        // there extends the file.
        file.seek(uid * 28);
        file.write(record.array());
        file.close();
    }

    private Message run(String[] parameters) {
        LastLoginV2 collector = new LastLoginV2();
        // Parameters come as name, value pairs, and each value splits on commas into that
        // parameter's list.
        for (int i = 0; i < parameters.length; i += 2) {
            collector.setParameterValues(parameters[i], new Vector(Arrays.asList(parameters[i + 1].split(","))));
        }
        Message[] messages = collector.executeV2();
        assertEquals(1, messages.length);
        assertEquals("SOLARIS_LAST_LOGIN_V2", messages[0].getTableName());
        return messages[0];
    }

    /** @return the data rows by user name; the summary row under null */
    private Map rows(Message message) {
        // The error text is the assertion message, so a run that fails shows its cause.
        assertNull(message.getErrorText(), message.getErrorCode());
        Map rows = new HashMap();
        Vector data = message.getDataVector();
        // Row 0 holds the column names, and row[1] is USER_NAME, so the summary row lands under
        // the null key.
        for (int i = 1; i < data.size(); i++) {
            Object[] row = (Object[]) data.get(i);
            rows.put(row[1], row);
        }
        // Fails where two rows share a name, which the map would otherwise fold into one.
        assertEquals(data.size() - 1, rows.size());
        return rows;
    }

    private void assertError(String code, String text, Message message) {
        assertEquals(code, message.getErrorCode());
        // Matched as a substring, because the text can carry more, such as a wrapped exception's
        // description.
        assertTrue(message.getErrorText(), message.getErrorText().indexOf(text) >= 0);
    }

    @Test
    public void describesItself() {
        LastLoginV2 collector = new LastLoginV2();
        assertEquals(1, collector.getReleaseNumber());
        assertEquals(Arrays.asList(new String[] {"SUNOS"}), Arrays.asList(collector.getCompatibleOS()));
        assertEquals(Arrays.asList(new String[] {"USERS", "EXCLUDE", "PROCESS_LDAP_INFO"}), collector.getParameters());
        assertEquals(Arrays.asList(new String[] {"USER_ID", "USER_NAME", "LAST_LOGIN_DATE", "TERMINAL", "HOST_NAME",
            "EXPIRED_DATE", "MAX_INACTIVE", "IS_ACTIVE", "ERROR", "USER_TYPE"}),
                Arrays.asList((Object[]) run(new String[0]).getDataVector().get(0)));
    }

    @Test
    public void collectsLocalUsers() throws Exception {
        Map rows = rows(run(new String[0]));
        assertEquals(passwd.size(), rows.size());

        // Field 4 of the first shadow line is taken as root's max days, which assumes root comes
        // first there.
        String rootMax = ((String) LocalCredentialsProvider.readLines("/etc/shadow").get(0)).split(":")[4];
        assertEquals(Arrays.asList(new Object[] {new Long(0), "root", new Timestamp((NOW - 3 * 86400) * 1000), "pts/1",
            "admin.example", null, new Integer(rootMax), Boolean.TRUE, new Integer(0), new Integer(0)}),
                Arrays.asList((Object[]) rows.get("root")));
        Object[] never = (Object[]) rows.get("daemon");
        Object[] pastEnd = (Object[]) rows.get("bin");
        // bin, UID 2, is beyond the last record, and like daemon it gets nulls.
        assertEquals(new Long(2), pastEnd[0]);
        // Columns 2 to 4 are LAST_LOGIN_DATE, TERMINAL and HOST_NAME.
        for (int i = 2; i < 5; i++) {
            assertNull(never[i]);
            assertNull(pastEnd[i]);
        }
    }

    @Test
    public void choosesUsers() {
        // " root, ,daemon" splits into " root", " " and "daemon", and the test expects only root
        // and daemon, so spaces are trimmed and blank names dropped.
        assertEquals(new HashSet(Arrays.asList(new String[] {"root", "daemon"})),
                rows(run(new String[] {"USERS", " root, ,daemon"})).keySet());
        // EXCLUDE true turns the list into the users to leave out.
        Map excluded = rows(run(new String[] {"USERS", "root,daemon", "EXCLUDE", "true"}));
        assertEquals(passwd.size() - 2, excluded.size());
        assertTrue(!excluded.containsKey("root") && !excluded.containsKey("daemon"));
    }

    @Test
    public void reportsFailures() throws Exception {
        assertError("HCVHC0030E", "An incorrect value 2 for parameter PROCESS_LDAP_INFO",
                run(new String[] {"PROCESS_LDAP_INFO", "2"}));
        assertError("HCVHC0030E", "An incorrect value maybe for parameter EXCLUDE",
                run(new String[] {"EXCLUDE", "maybe"}));

        // Binding to port 0 gets a free port; closing it leaves nothing listening there, so the
        // connection fails.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        writeClientFile(socket.getLocalPort());
        socket.close();
        // The expected code is the exception's class name, and its text holds the wrapped naming
        // exception.
        assertError("java.lang.RuntimeException", "javax.naming.CommunicationException",
                run(new String[] {"PROCESS_LDAP_INFO", "1"}));

        // Removed last, so the runs above still have a lastlog.
        LASTLOG.delete();
        assertError("HCVHC0003E", "File /var/adm/lastlog does not exist.", run(new String[0]));
    }

    private void writeClientFile(int port) throws Exception {
        CLIENT_FILE.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(CLIENT_FILE);
        writer.write("NS_LDAP_SERVERS= 127.0.0.1:" + port + "\nNS_LDAP_SEARCH_BASEDN= dc=example,dc=com\n");
        writer.close();
    }

    /**
     * Starts a directory with a posixAccount entry for each list of attribute lines, the uid's
     * first, and points the client file at it.
     */
    private InMemoryDirectoryServer startDirectory(String[][] users) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns schema checking off, so these entries need no other attributes.
        config.setSchema(null);
        // Port 0 lets the server pick a free port, read back below with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        for (int i = 0; i < users.length; i++) {
            String[] lines = new String[users[i].length + 2];
            // The first line builds the DN, so "uid: ldapuser" becomes
            // uid=ldapuser,dc=example,dc=com.
            lines[0] = "dn: " + users[i][0].replace(": ", "=") + ",dc=example,dc=com";
            lines[1] = "objectClass: posixAccount";
            System.arraycopy(users[i], 0, lines, 2, users[i].length);
            server.add(lines);
        }
        writeClientFile(server.getListenPort());
        return server;
    }

    @Test
    public void addsDirectoryUsers() throws Exception {
        InMemoryDirectoryServer server = startDirectory(new String[][] {
            {"uid: ldapuser", "uidNumber: 2000", "shadowMax: 30"}, {"uid: root", "uidNumber: 0"},
            {"uid: broken", "uidNumber: x"}});
        try {
            Map rows = rows(run(new String[] {"PROCESS_LDAP_INFO", "1"}));
            // Two rows more than passwd: ldapuser and the summary row; the directory's root equals
            // the local root by name and UID, and the entry with uidNumber x does not parse.
            assertEquals(passwd.size() + 2, rows.size());
            assertEquals(Arrays.asList(new Object[] {new Long(2000), "ldapuser", null, null, null, null, new Integer(30),
                Boolean.TRUE, new Integer(0), new Integer(1)}), Arrays.asList((Object[]) rows.get("ldapuser")));
            // root's USER_TYPE stays 0, the value of the local entry, while ldapuser gets 1.
            assertEquals(new Integer(0), ((Object[]) rows.get("root"))[9]);
            // The summary row has only ERROR set, to 1, with a directory entry that does not
            // parse.
            assertEquals(Arrays.asList(new Object[] {null, null, null, null, null, null, null, null, new Integer(1),
                null}), Arrays.asList((Object[]) rows.get(null)));
        } finally {
            // true also closes the open client connections.
            server.shutDown(true);
        }
    }

    @Test
    public void directoryUsersInactivity() throws Exception {
        // idle last logged in 10 days ago and busy 1 day ago, against a shadowMax of 5, so only
        // busy is expected to be active.
        writeRecord(2000, NOW - 10 * 86400, "pts/2", "old.example");
        writeRecord(2001, NOW - 86400, "pts/3", "new.example");
        InMemoryDirectoryServer server = startDirectory(new String[][] {
            {"uid: idle", "uidNumber: 2000", "shadowMax: 5"}, {"uid: busy", "uidNumber: 2001", "shadowMax: 5"}});
        try {
            Map rows = rows(run(new String[] {"PROCESS_LDAP_INFO", "1", "USERS", "idle,busy"}));
            assertEquals(Boolean.FALSE, ((Object[]) rows.get("idle"))[7]);
            assertEquals(Boolean.TRUE, ((Object[]) rows.get("busy"))[7]);
        } finally {
            server.shutDown(true);
        }
    }
}
