package weltanex;

import enterepknl.OptSesEJBBean;

/**
 * The start: runs the bean's timer jobs, 流程实时控制 (bnsFlwReaTimCtr) and 定时线程 (TreadRun),
 * every REATIMCTRITVTIM seconds, on the tenant of the first argument (default DBA).
 */
public class WeltaNexStart {

	public static void main(String[] args) throws Exception {
		String tenantID = args.length > 0 ? args[0] : "DBA";
		WeltaNexBean bean = new WeltaNexBean();
		bean.setService(tenantID, "127.0.0.1", "System");
		OptSesEJBBean optSesEJB = new OptSesEJBBean();
		optSesEJB.setService(tenantID, "127.0.0.1", "System");
		// Runs until the process is killed or a call throws.
		while (true) {
			bean.bnsFlwReaTimCtr(tenantID);
			bean.TreadRun(tenantID);
			// Read on every pass, so a new interval applies at the next sleep; "30" sleeps 30000
			// ms. A missing or non-numeric option throws and ends main.
			Thread.sleep(1000L * Integer.parseInt(optSesEJB.getOptVal(tenantID, "REATIMCTRITVTIM").trim()));
		}
	}
}
