/*
 * Drives WeltaNexBean through whole workflows with the DbSupport helpers and checks the rows each
 * step leaves. Every test starts from reset() with a new bean and users u1, u2 and u3. It then
 * builds a flow, starts items on documents such as D1, and alternates bnsFlwReaTimCtr passes with
 * user confirmations. Finished items leave ts_wrkflwcurbns for the archive tables.
 */
package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BusinessFlowTest {
	WeltaNexBean bean;

	@BeforeEach
	void setUp() throws Exception {
		reset();
		bean = bean();
		user("u1", "张三", "13800000001");
		user("u2", "李四", "13800000002");
		user("u3", "王五", "13800000003");
	}

	/**
	 * Joins every message text for rcv in c_msgnum order with '|', so the assertions check both
	 * the content and the order.
	 */
	String msgs(String rcv) throws Exception {
		return one("select group_concat(c_msgcnt order by c_msgnum separator '|') from ts_msg where c_rcvusr = ?", rcv);
	}

	/**
	 * Returns an item's node number and direction as one string, such as "2 F". The tests read
	 * null once the item has left ts_wrkflwcurbns.
	 */
	String at(String innnam) throws Exception {
		return one("select concat_ws(' ',c_flwtchnum,c_flwdir) from ts_wrkflwcurbns where c_innnam = ?", innnam);
	}

	@Test
	void definedFlowStartsAtItsFirstNode() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""), node("2", "1", "u2", "A", ""));
		String bns = start(bean, flw, "D1");
		assertEquals("00000001", bns);
		List<String> row = rows("select c_flwnum,c_flwtchnum,c_flwtchusr,c_flwdir,c_not,c_freflwlbl from ts_wrkflwcurbns").get(0);
		assertEquals(Arrays.asList(flw, "1", "u1;;", "F", "备注", "N"), row);
		// Flow "9999", which no test defined, must fail with 创建流程失败 and add no row, so the count
		// stays at 1.
		EJBException e = assertThrows(EJBException.class,
				() -> bean.creOneCurBns("DBA", "N", "", "", "报销", "BX09", "F", "9999", "chen", "备注"));
		assertEquals("创建流程失败", e.getMessage());
		assertEquals("1", one("select count(*) from ts_wrkflwcurbns"));
	}

	@Test
	void returnToSystemArchivesTheItem() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""));
		String bns = start(bean, flw, "D1");
		bean.bnsFlwReaTimCtr("DBA");
		bean.bnsFlwReaTimCtr("DBA");
		// After two timer passes, u1's S confirmation archives the item. Afterwards no message log
		// row is live and one is archived, the document flag is N, u1's state is archived and the
		// drafter gets the return note.
		confirm(bean, "D1", "u1", "S", "不同意");
		assertEquals("0 1", one("select concat((select count(*) from c_wrkflwmsglog),' ',count(*)) from c_wrkflwmsgarc where c_curbnsnum = ?", bns));
		assertNull(one("select c_curbnsnum from ts_wrkflwcurbns"));
		assertEquals(bns, one("select c_curbnsnum from ts_wrkflwcurbnsarc"));
		assertEquals("N", one("select c_fig from tbi_docInf where c_innnam = 'D1'"));
		assertEquals("u1", one("select c_curusr from c_wrkflwstaarc where c_curbnsnum = ?", bns));
		assertEquals("“合同D1” 被 张三 退回，退回理由：不同意",
				one("select c_msgcnt from ts_msg where c_rcvusr = 'drafter'"));
		start(bean, flw, "D2");
		bean.bnsFlwReaTimCtr("DBA");
		// Once c_nesendtch is set to 'u1 ; 张三', the same S confirmation must be rejected.
		exec("update ts_wrkflwcurbns set c_nesendtch = 'u1 ; 张三'");
		assertThrows(EJBException.class, () -> confirm(bean, "D2", "u1", "S", ""));
	}
	@Test
	void freeFlowIsHandedOnThenFinished() throws Exception {
		exec("insert into tbi_docInf(c_innnam,c_outnam,c_fig) values('D1','请示','Y')");
		// Starts a free flow to u1. Three timer passes still leave a single message to u1, so
		// repeated passes do not resend it.
		bean.creOneCurBns("", "Y", "u1", "请阅", "请示", "D1", "F", "", "drafter", "备注");
		bean.bnsFlwReaTimCtr("DBA");
		bean.bnsFlwReaTimCtr("DBA");
		bean.bnsFlwReaTimCtr("DBA");
		assertEquals("drafter的“请示”请阅", msgs("u1"));
		// u2 confirms while u1 still holds the item, and the next user stays u1 with group text
		// drafter|请阅.
		bean.usrCfmBnsOnTch("DBA", "D1", "", "", "u2", "u3", "请批", "", "", "", "", "Y", "F", "", "");
		assertEquals("u1 drafter|请阅", one("select concat_ws(' ',c_nxtusrnum,c_flwtchgrp) from ts_wrkflwcurbns"));
		bean.usrCfmBnsOnTch("DBA", "D1", "", "", "u1", "u2", "请批", "", "", "", "", "Y", "F", "", "");
		bean.bnsFlwReaTimCtr("DBA");
		assertEquals("张三的“请示”请批", msgs("u2"));
		assertEquals("u1 u2 L", one("select concat_ws(' ',c_msgsnd,c_msgrec,c_msgsrt) from c_wrkflwmsglog where c_msgrec = 'u2'"));
		// An empty next user ends the free flow. The item is archived with free label Y, both
		// handlers' states are archived and the document flag returns to N.
		bean.usrCfmBnsOnTch("DBA", "D1", "", "", "u2", "", "", "", "", "", "", "Y", "F", "", "");
		assertNull(one("select c_curbnsnum from ts_wrkflwcurbns"));
		assertEquals("Y", one("select c_freflwlbl from ts_wrkflwcurbnsarc"));
		assertEquals("u1,u2", one("select group_concat(c_curusr order by c_curusr) from c_wrkflwstaarc"));
		assertEquals("N", one("select c_fig from tbi_docInf"));
	}

	@Test
	void forwardWaitsForEveryUserOfAnAllNodeThenFinishesAtTheLast() throws Exception {
		String flw = flow(bean, node("1", "", "u1,u2", "A", ""), node("2", "1", "u3", "A", ""));
		String bns = start(bean, flw, "D1");
		// Confirming before any timer pass throws. After one pass, getConfirmUsr reports 2, one
		// for each of node 1's two users.
		assertThrows(EJBException.class, () -> confirm(bean, "D1", "u1", "F", ""));
		bean.bnsFlwReaTimCtr("DBA");
		assertEquals("2", bean.getConfirmUsr("DBA", bns, flw));
		// With only u1 confirmed, the item stays at "1 F". u2's confirmation moves it to node 2
		// and tells the drafter.
		confirm(bean, "D1", "u1", "F", "");
		assertEquals("1 F", at("D1"));
		confirm(bean, "D1", "u2", "F", "");
		assertEquals("2 F", at("D1"));
		assertEquals("u3", one("select group_concat(c_curusr) from c_wrkflwcursta"));
		assertEquals("u1,u2", one("select group_concat(c_curusr order by c_curusr) from c_wrkflwstaarc"));
		assertEquals("“合同D1” 已经被提交至 u3;;", msgs("drafter"));
		confirm(bean, "D1", "u3", "F", "");
		assertNull(at("D1"));
		assertEquals(bns, one("select c_curbnsnum from ts_wrkflwcurbnsarc"));
		assertEquals("“合同D1” 已处理完毕", msgs("u1"));
		assertEquals("“合同D1” 已经被提交至 u3;;|“合同D1” 已处理完毕", msgs("drafter"));
	}

	@Test
	void backGoesToTheParentNodeAndReturnsTheItemAtTheFirst() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""), node("2", "1", "u2,u3", "A", ""));
		start(bean, flw, "D1");
		bean.bnsFlwReaTimCtr("DBA");
		confirm(bean, "D1", "u1", "F", "");
		// A single B at node 2 leaves the item at "2 B" and tells u3. Only u3's B brings it back
		// to node 1.
		confirm(bean, "D1", "u2", "B", "不全");
		assertEquals("2 B", at("D1"));
		assertEquals("drafter的 “合同D1” 被 李四 退回，退回理由：不全", msgs("u3"));
		confirm(bean, "D1", "u3", "B", "不全");
		assertEquals("1 B", at("D1"));
		confirm(bean, "D1", "u1", "F", "");
		assertEquals("2 F", at("D1"));
		confirm(bean, "D1", "u2", "B", "");
		confirm(bean, "D1", "u3", "B", "");
		// Padding the stored node number to '1  ' must still count as the first node, where B
		// returns the item to the drafter. D2 repeats this without ever reaching node 2.
		exec("update ts_wrkflwcurbns set c_flwtchnum = '1  '");
		confirm(bean, "D1", "u1", "B", "重写");
		assertNull(at("D1"));
		assertEquals("“合同D1” 被 张三 退回，退回理由：重写", one("select c_msgcnt from ts_msg where c_rcvusr = 'drafter' order by c_msgnum desc limit 1"));
		start(bean, flw, "D2");
		bean.bnsFlwReaTimCtr("DBA");
		exec("update ts_wrkflwcurbns set c_flwtchnum = '1  '");
		confirm(bean, "D2", "u1", "B", "重写");
		assertNull(at("D2"));
		assertEquals("“合同D2” 被 张三 退回，退回理由：重写", one("select c_msgcnt from ts_msg where c_rcvusr = 'drafter' order by c_msgnum desc limit 1"));
	}

	@Test
	void aSingleUserActsForAllUsersButEveryGroupMemberMustConfirm() throws Exception {
		user("u4", "赵六", "", "g1");
		user("u5", "钱七", "", "g1");
		String flw = flow(bean, node("1", "", "u1,u2", "S", "g1"), node("2", "1", "u3", "A", ""));
		start(bean, flw, "D1");
		bean.bnsFlwReaTimCtr("DBA");
		// u1 and u2 get rows U with mode S, and group members u4 and u5 get rows G with mode A.
		// One user's confirmation marks both U rows, but the item moves on only after both group
		// members confirm.
		assertEquals("u1 U S,u2 U S,u4 G A,u5 G A",
				one("select group_concat(concat_ws(' ',c_curusr,c_usrorgrp,c_usractpla) order by c_curusr) from c_wrkflwcursta"));
		confirm(bean, "D1", "u2", "F", "");
		assertEquals("Y,Y", one("select group_concat(c_curstafwd) from c_wrkflwcursta where c_usrorgrp = 'U'"));
		confirm(bean, "D1", "u4", "F", "");
		assertEquals("1 F", at("D1"));
		confirm(bean, "D1", "u5", "F", "");
		assertEquals("2 F", at("D1"));
	}

	@Test
	void concurrentStatusRowsEachTakeTheirOwnNumber() throws Exception {
		// Four threads, each with its own bean, add 20 rows apiece. The count must be exactly 4 ×
		// 20 = 160.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String bns = "0000000" + t;
			WeltaNexBean session = bean();
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20; i++)
					session.creUsrSta("DBA", bns, "F1", "1", "", "u1,u2;;", "A", "", "", "N");
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals("160", one("select count(*) from c_wrkflwcursta"));
	}

	/**
	 * Inserts a ts_wrkflwtch node directly, with its parent, type, control value and left/right
	 * range.
	 */
	void tch(String sernum, String flw, String tch, String parent, String typ, String ctrvar, Integer lft, Integer rgt) throws Exception {
		exec("insert into ts_wrkflwtch(c_sernum,c_flwnum,c_flwtchnum,c_flparwtchnum,c_flwtchtyp,c_flwctrvar,c_flwctrvallft,c_flwctrvalrgt)"
				+ " values(?,?,?,?,?,?,?,?)", sernum, flw, tch, parent, typ, ctrvar, lft, rgt);
	}

	@Test
	void getNxtTchTakesTheBranchOfTheControlValueAndComesBackThroughIt() throws Exception {
		// Branch node 2 holds control value 15, and its children 3 and 4 carry the ranges 0–10 and
		// 10–100. Forward from 1 therefore lands on 4, the child whose range holds 15. Back from 3
		// skips node 2 and returns 1. Back from 1, or direction X, gives "".
		tch("00000001", "F1", "1", "", null, null, null, null);
		tch("00000002", "F1", "2", "1", "Y", "15", null, null);
		tch("00000003", "F1", "3", "2", null, "2", 0, 10);
		tch("00000004", "F1", "4", "2", null, "2", 10, 100);
		tch("00000005", "F1", "5", "2", null, null, null, null);
		assertEquals("4", bean.getNxtTch("DBA", "F1", "1", "F"));
		assertEquals("5", bean.getNxtTch("DBA", "F1", "4", "F"));
		assertEquals("", bean.getNxtTch("DBA", "F1", "5", "F"));
		assertEquals("4", bean.getNxtTch("DBA", "F1", "5", "B"));
		assertEquals("1", bean.getNxtTch("DBA", "F1", "3", "B"));
		assertEquals("", bean.getNxtTch("DBA", "F1", "1", "B"));
		assertEquals("", bean.getNxtTch("DBA", "F1", "1", "X"));
		// With the control value at 100, forward from 1 throws, as does asking from the unknown
		// node 9.
		exec("update ts_wrkflwtch set c_flwctrvar = '100' where c_flwtchnum = '2'");
		assertThrows(EJBException.class, () -> bean.getNxtTch("DBA", "F1", "1", "F"));
		assertThrows(EJBException.class, () -> bean.getNxtTch("DBA", "F1", "9", "F"));
	}

	@Test
	void currentStateTellsWhoMayActAndWhere() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""), node("2", "1", "u2", "A", ""));
		// isUseInCurbns reads 0 before any item, 2 while one is live and 1 after archiving. An
		// empty tenant gives the same answers as DBA.
		assertEquals("0", bean.isUseInCurbns("DBA", flw));
		String bns = start(bean, flw, "D1");
		assertEquals("2", bean.isUseInCurbns("", flw));
		// The handler u1 gets 27 entries, beginning with number, title and flow and ending with
		// 区域1. Every other user, even the unknown u, gets only that last entry.
		List prp = new ArrayList(bean.getCurBnsPrp("DBA", "D1", "u1"));
		assertEquals(27, prp.size());
		assertEquals(Arrays.asList(bns, "合同D1", flw), prp.subList(0, 3));
		assertEquals("区域1", prp.get(26));
		assertEquals(Arrays.asList("区域1"), new ArrayList(bean.getCurBnsPrp("", "D1", "u2")));
		assertEquals(Arrays.asList("区域1"), new ArrayList(bean.getCurBnsPrp("", "D1", "u")));
		assertEquals("区域1", bean.getFlwOprFldDes("DBA", "D1", "u1"));
		assertEquals("", bean.getFlwOprFldDes("DBA", "D9", "u1"));
		assertEquals("Y", bean.isFilEntFlw("DBA", "D1"));
		assertEquals("N", bean.isFilEntFlwAcc("DBA", "D1"));
		bean.bnsFlwReaTimCtr("DBA");
		confirm(bean, "D1", "u1", "S", "");
		assertEquals("1", bean.isUseInCurbns("DBA", flw));
		assertEquals("N", bean.isFilEntFlw("", "D1"));
		assertEquals("Y", bean.isFilEntFlwAcc("", "D1"));
	}

	@Test
	void historyListsLiveAndArchivedItemsAndStates() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""));
		String bns = start(bean, flw, "D1");
		bean.bnsFlwReaTimCtr("DBA");
		// For the live item, the drafter's list has number, title and document at positions 0–2
		// and the flow at position 4. The item's one state has 14 entries.
		List live = bean.getAllBnsByUser("", "drafter");
		assertEquals(Arrays.asList(bns, "合同D1", "D1"), live.subList(0, 3));
		assertEquals(flw, live.get(4));
		List sta = bean.getAllBnsStaByBnsnum("DBA", bns);
		assertEquals(14, sta.size());
		assertEquals(Arrays.asList("1", flw, "1", "u1", "U", "A"), sta.subList(1, 7));
		confirm(bean, "D1", "u1", "F", "");
		// Once finished, the item leaves the live list and appears in the drafter's archive list
		// and in u1's finished list, but not in u2's.
		assertEquals(0, bean.getAllBnsByUser("DBA", "drafter").size());
		assertEquals(Arrays.asList(bns, "合同D1", "D1"), bean.getAllBnsArcByUser("DBA", "drafter").subList(0, 3));
		List arc = bean.getAllBnsStaArcByBnsnum("", bns);
		assertEquals(Arrays.asList(bns, flw, "1", "u1", "U", "A", "", "Y"), arc.subList(1, 9));
		assertEquals(Arrays.asList(bns, "合同D1", "D1"), bean.getAllBnsfinishedByUser("", "u1").subList(0, 3));
		assertEquals(0, bean.getAllBnsfinishedByUser("DBA", "u2").size());
		assertThrows(EJBException.class, () -> bean.getAllBnsStaByBnsnum("DBA", "x"));
	}

	@Test
	void rcmAllArchivesAnItemByHand() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""));
		String bns = start(bean, flw, "D1");
		bean.bnsFlwReaTimCtr("DBA");
		bean.bnsFlwReaTimCtr("DBA");
		assertEquals("1", one("select count(*) from c_wrkflwmsglog where c_curbnsnum = ?", bns));
		// rcmAll with an empty tenant archives the item and its message log by document. A second
		// call on D1 throws.
		bean.rcmAll("", "", "", "D1");
		assertNull(at("D1"));
		assertEquals(bns, one("select c_curbnsnum from ts_wrkflwcurbnsarc"));
		assertEquals("0", one("select count(*) from c_wrkflwmsglog"));
		assertEquals(bns, one("select c_curbnsnum from c_wrkflwmsgarc"));
		assertThrows(EJBException.class, () -> bean.rcmAll("DBA", "", "", "D1"));
	}
}
