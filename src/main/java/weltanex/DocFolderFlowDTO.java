/*
 * Holds four string values as a plain mutable data carrier, read and written only through paired
 * getters and setters that do no checking.
 */
package weltanex;

public class DocFolderFlowDTO {
    /**
     * Every field starts as an empty string, so a getter returns "" rather than null until its
     * setter runs; passing null to a setter does store null.
     */
    String c_innnam = "";
    String c_index = "";
    String c_user = "";
    String c_operateArea = "";

    public String getC_innnam() {
        return c_innnam;
    }

    public void setC_innnam(String c_innnam) {
        this.c_innnam = c_innnam;
    }

    public String getC_index() {
        return c_index;
    }

    public void setC_index(String c_index) {
        this.c_index = c_index;
    }

    public String getC_user() {
        return c_user;
    }

    public void setC_user(String c_user) {
        this.c_user = c_user;
    }

    public String getC_operateArea() {
        return c_operateArea;
    }

    public void setC_operateArea(String c_operateArea) {
        this.c_operateArea = c_operateArea;
    }
}
