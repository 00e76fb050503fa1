/*
 * Runs WeltaNexStart.main in a background thread, starts an item on a two-node flow, then checks
 * the handler rows, the messages and the item's remark that the loop produces. The interval option
 * is lowered to 1 for the run and set back to 10 afterwards.
 */
package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startGivesANewItemItsHandlersAndTheirMessages() throws Exception {
		reset();
		WeltaNexBean bean = bean();
		user("u1", "张三", "");
		user("u2", "李四", "");
		String flw = flow(bean, node("1", "", "u1,u2", "A", ""), node("2", "1", "u1", "A", ""));
		// Setting this option to 1 lets the loop run several times within the waits below.
		exec("update ts_opt set c_optval = '1' where c_optnam = 'REATIMCTRITVTIM'");
		// main is run on its own thread, and exceptions are dropped so interrupting it ends
		// quietly.
		Thread start = new Thread(() -> {
			try {
				WeltaNexStart.main(new String[0]);
			} catch (Exception e) {
			}
		});
		start.start();
		try {
			String bns = start(bean, flw, "D1");
			// The loop polls up to 100 × 100 ms, about 10 seconds, for the two messages.
			for (int i = 0; i < 100 && !"2".equals(one("select count(*) from ts_msg")); i++)
				Thread.sleep(100);
			// An extra 1.5 seconds lets further runs happen, so the checks also show that nothing
			// is sent twice.
			Thread.sleep(1500);
			// Both users of node 1 get a row with forward flag N and message-sent flag Y.
			assertEquals("u1 N Y,u2 N Y", one("select group_concat(concat_ws(' ',c_curusr,c_curstafwd,c_msgsndlbl) order by c_curusr)"
					+ " from c_wrkflwcursta where c_curbnsnum = ? and c_flwtchnum = '1'", bns));
			assertEquals("u1 drafter drafter的 “合同D1”请审批1,u2 drafter drafter的 “合同D1”请审批1",
					one("select group_concat(concat_ws(' ',c_rcvusr,c_sndusr,c_msgcnt) order by c_rcvusr) from ts_msg"));
			assertEquals("完毕", one("select c_not from ts_wrkflwcurbns"));
		} finally {
			start.interrupt();
			start.join(10000);
			// Setting the option back to 10 restores the value the 50-second limit in
			// HousekeepingTest assumes.
			exec("update ts_opt set c_optval = '10' where c_optnam = 'REATIMCTRITVTIM'");
		}
	}
}
