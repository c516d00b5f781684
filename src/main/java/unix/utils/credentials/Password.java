package unix.utils.credentials;

/**
 * A user's password aging, as /etc/shadow gives it.
 */
public class Password {

    private int shadowMax;
    private int shadowExpire;

    /**
     * @param shadowMax the most days a password stays valid, -1 where unset
     * @param shadowExpire the day, counted from 1970-01-01, the account expires, -1 where unset
     */
    public Password(int shadowMax, int shadowExpire) {
        this.shadowMax = shadowMax;
        this.shadowExpire = shadowExpire;
    }

    /** @return the most days a password stays valid, -1 where unset */
    public int getShadowMax() {
        return shadowMax;
    }

    /** @return the day, counted from 1970-01-01, the account expires, -1 where unset */
    public int getShadowExpire() {
        return shadowExpire;
    }
}
