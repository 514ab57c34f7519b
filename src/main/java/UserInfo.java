/**
 * Held in GameApp.userInfo: id, rights and a dirty flag start at zero or false; only a positive id
 * counts as logged in, and toString shows id and rights.
 */
public final class UserInfo
{
    public int userId;
    public int rights;
    public boolean dirty;

    public UserInfo()
    {
        this.userId = 0;
        this.rights = 0;
        this.dirty = false;
    }

    public final boolean isLoggedIn()
    {
        if (this.userId > 0) {
            return true;
        }
        return false;
    }

    public final String toString()
    {
        return new StringBuffer().append("User : ").append(this.userId).append(" Rights :").append(this.rights).toString();
    }
}
