/*
 * Carries five string values as a plain mutable data holder with a getter and setter for each,
 * none of which checks or changes its input.
 */
package weltanex;

public class WrkFlwFreeDTO {
    /**
     * All fields default to an empty string, so unset values read back as "" instead of null.
     */
    String chkflag = "";
    String parent = "";
    String cur = "";
    String account = "";
    String oprArea = "";

    public String getChkflag() {
        return chkflag;
    }

    public void setChkflag(String chkflag) {
        // Stores the argument as given, so passing null here makes getChkflag return null
        // afterwards.
        this.chkflag = chkflag;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getOprArea() {
        return oprArea;
    }

    public void setOprArea(String oprArea) {
        this.oprArea = oprArea;
    }
}
