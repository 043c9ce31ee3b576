/*
 * Holds a user name and a date; the user can be replaced through its setter, but the date has no
 * setter and keeps the value given to the constructor.
 */
package inc.yukawa.chain.base.core.domain.change;

import java.util.Date;

/**
 * Who made a change, and when.
 */
public class Change {

    private String user;
    private Date date;

    public Change(String user, Date date) {
        this.user = user;
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }
}
