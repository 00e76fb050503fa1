package common.fax;

/** The fax bean; the workflow bean only constructs it. */
public class FaxBean {
}
