package unix.utils.credentials.ldap;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unix.utils.credentials.InvalidUserEntry;
import unix.utils.credentials.LocalCredentialsProvider;
import unix.utils.credentials.Password;
import unix.utils.credentials.User;

/**
 * Reads the users of the LDAP directory that the Solaris LDAP client is set up for, with an
 * anonymous bind.
 */
public class LDAPCredentialsProvider {

    private static final String CLIENT_FILE = "/var/ldap/ldap_client_file";
    private static final String SERVERS_KEY = "NS_LDAP_SERVERS=";
    private static final String BASEDN_KEY = "NS_LDAP_SEARCH_BASEDN=";

    /** @param collector the collector the users are read for */
    public LDAPCredentialsProvider(CollectorV2 collector) {
    }

    /**
     * @param skipInvalidEntries whether entries that do not parse are left out, rather than
     *            returned as InvalidUserEntry
     * @param withPassword whether the users get their Password
     * @return the List of User of the posixAccount entries under the base
     * @throws CollectorException HCVHC0003E where the client file does not exist, HCVHC0002E
     *             where it can't be read
     */
    public List retrieveUsers(boolean skipInvalidEntries, boolean withPassword) throws CollectorException {
        // NS_LDAP_SERVERS= host[:port], ... ; JNDI takes a space-separated list of URLs, port 389
        // where none is given.
        String urls = "";
        String baseDn = "";
        for (Iterator iter = LocalCredentialsProvider.readLines(CLIENT_FILE).iterator(); iter.hasNext();) {
            String line = ((String) iter.next()).trim();
            if (line.startsWith(SERVERS_KEY)) {
                String[] servers = line.substring(SERVERS_KEY.length()).split(",");
                for (int i = 0; i < servers.length; i++) {
                    urls += " ldap://" + servers[i].trim();
                }
            } else if (line.startsWith(BASEDN_KEY)) {
                baseDn = line.substring(BASEDN_KEY.length()).trim();
            }
        }

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, urls.trim());
        env.put(Context.SECURITY_AUTHENTICATION, "none");

        List users = new ArrayList();
        try {
            DirContext context = new InitialDirContext(env);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(new String[] {"uid", "uidNumber", "shadowMax", "shadowExpire"});
                NamingEnumeration results = context.search(baseDn, "(objectClass=posixAccount)", controls);
                while (results.hasMore()) {
                    User user = parseUser((SearchResult) results.next(), withPassword);
                    if (!(skipInvalidEntries && user instanceof InvalidUserEntry)) users.add(user);
                }
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            // Ends the run in an error message that names the cause.
            throw new RuntimeException(e.toString(), e);
        }
        return users;
    }

    /**
     * @param result a posixAccount entry
     * @param withPassword whether the user gets its Password
     * @return the User, with a null UID where it has no uidNumber and a Password where it has
     *         shadowMax or shadowExpire, or an InvalidUserEntry, named by the entry's DN, for an
     *         entry with no uid or with a value that is not a number
     * @throws NamingException where a value can't be read
     */
    private static User parseUser(SearchResult result, boolean withPassword) throws NamingException {
        Attributes attributes = result.getAttributes();
        Attribute uid = attributes.get("uid");
        Attribute uidNumber = attributes.get("uidNumber");
        Attribute shadowMax = attributes.get("shadowMax");
        Attribute shadowExpire = attributes.get("shadowExpire");
        if (uid == null) return new InvalidUserEntry(result.getNameInNamespace());
        try {
            Password password = null;
            if (withPassword && (shadowMax != null || shadowExpire != null)) {
                password = new Password(toDays(shadowMax), toDays(shadowExpire));
            }
            return new User((String) uid.get(), uidNumber == null ? null : Long.valueOf((String) uidNumber.get()),
                    password);
        } catch (NumberFormatException e) {
            return new InvalidUserEntry(result.getNameInNamespace());
        }
    }

    /**
     * @param attribute a shadow attribute, or null
     * @return its number, -1 where the entry lacks it
     * @throws NamingException where its value can't be read
     */
    private static int toDays(Attribute attribute) throws NamingException {
        return attribute == null ? -1 : Integer.parseInt((String) attribute.get());
    }
}
