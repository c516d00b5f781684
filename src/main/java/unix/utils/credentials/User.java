package unix.utils.credentials;

/**
 * A user account: its name, UID and shadow data. Two users are equal when both their names and
 * their UIDs are.
 */
public class User {

    private String userName;
    private Long uid;
    private Password password;

    /**
     * @param userName the name
     * @param uid the UID, or null where the entry gives none
     * @param password the shadow data, or null where the user has none
     */
    public User(String userName, Long uid, Password password) {
        this.userName = userName;
        this.uid = uid;
        this.password = password;
    }

    /** @return the name */
    public String getUserName() {
        return userName;
    }

    /** @return the UID, or null where the entry gives none */
    public Long getUid() {
        return uid;
    }

    /** @return the shadow data, or null where the user has none */
    public Password getPassword() {
        return password;
    }

    /**
     * @param other the object to compare
     * @return true for a User of the same name and UID
     */
    public boolean equals(Object other) {
        if (!(other instanceof User)) return false;
        User user = (User) other;
        return (userName == null ? user.userName == null : userName.equals(user.userName))
                && (uid == null ? user.uid == null : uid.equals(user.uid));
    }

    /**
     * @return a hash of the name and UID
     */
    public int hashCode() {
        return (userName == null ? 0 : userName.hashCode()) * 31 + (uid == null ? 0 : uid.hashCode());
    }
}
