package unix.utils.credentials;

/**
 * An entry that does not parse into a user. Its text stands as its name, so two invalid entries
 * are equal only when their texts are.
 */
public class InvalidUserEntry extends User {

    /** @param entry the text of the entry */
    public InvalidUserEntry(String entry) {
        super(entry, null, null);
    }
}
