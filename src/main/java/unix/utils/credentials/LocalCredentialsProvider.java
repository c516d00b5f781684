package unix.utils.credentials;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the local users from /etc/passwd, with their password aging from /etc/shadow.
 */
public class LocalCredentialsProvider {

    private static final String PASSWD_FILE = "/etc/passwd";
    private static final String SHADOW_FILE = "/etc/shadow";
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    private boolean readShadow;

    /**
     * @param collector the collector the users are read for
     * @param readShadow whether /etc/shadow is read
     */
    public LocalCredentialsProvider(CollectorV2 collector, boolean readShadow) {
        this.readShadow = readShadow;
    }

    /**
     * @param skipInvalidEntries whether entries that do not parse are left out, rather than
     *            returned as InvalidUserEntry
     * @param withPassword whether the users get their Password
     * @return the List of User, in the order of /etc/passwd
     * @throws CollectorException HCVHC0003E where /etc/passwd does not exist, HCVHC0002E where a
     *             file can't be read
     */
    public List retrieveUsers(boolean skipInvalidEntries, boolean withPassword) throws CollectorException {
        Map passwords = new HashMap();
        // A missing /etc/shadow leaves the users without Password.
        if (readShadow && withPassword && new File(SHADOW_FILE).exists()) {
            passwords = parsePasswords(readLines(SHADOW_FILE));
        }

        List users = new ArrayList();
        for (Iterator iter = readLines(PASSWD_FILE).iterator(); iter.hasNext();) {
            User user = parseUser((String) iter.next(), passwords);
            if (!(skipInvalidEntries && user instanceof InvalidUserEntry)) users.add(user);
        }
        return users;
    }

    /**
     * @param lines the lines of /etc/shadow (name:password:lastchg:min:max:warn:inactive:expire:flag)
     * @return name -> Password, with max and expire, -1 where empty; a line with fewer fields
     *         gives none
     */
    static Map parsePasswords(List lines) {
        Map passwords = new HashMap();
        for (Iterator iter = lines.iterator(); iter.hasNext();) {
            String[] fields = ((String) iter.next()).split(":", -1);
            if (fields.length > 7) passwords.put(fields[0], new Password(toDays(fields[4]), toDays(fields[7])));
        }
        return passwords;
    }

    /**
     * @param field a shadow field
     * @return its number, -1 where empty
     */
    private static int toDays(String field) {
        return field.length() == 0 ? -1 : Integer.parseInt(field);
    }

    /**
     * @param line a line of /etc/passwd (name:password:uid:gid:gecos:home:shell)
     * @param passwords name -> Password
     * @return the User, with a null UID where its field is empty, or an InvalidUserEntry for a
     *         line without seven fields or whose UID is not a number
     */
    static User parseUser(String line, Map passwords) {
        String[] fields = line.split(":", -1);
        if (fields.length != 7) return new InvalidUserEntry(line);
        try {
            Long uid = fields[2].length() == 0 ? null : Long.valueOf(fields[2]);
            return new User(fields[0], uid, (Password) passwords.get(fields[0]));
        } catch (NumberFormatException e) {
            return new InvalidUserEntry(line);
        }
    }

    /**
     * @param fileName the file
     * @return the List of its lines
     * @throws CollectorException HCVHC0003E where the file does not exist, HCVHC0002E where it
     *             can't be read
     */
    public static List readLines(String fileName) throws CollectorException {
        if (!new File(fileName).exists()) {
            throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.",
                    new Object[] {fileName});
        }
        List lines = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG,
                    "An error occurred reading the file {0}.", new Object[] {fileName});
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
        }
        return lines;
    }
}
