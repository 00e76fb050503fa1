/*
 * Tests module-event settings in ts_modbtwwrkflw and what excModBtwWrkFlw does with them: start
 * the set flow for a new document, or send messages to set users and class users. setUp makes a
 * one-node flow with u1 as handler, plus module M01 with three display fields. setting() adds a
 * setting for M01, class C1 and event E1 with either a flow number or a message user.
 */
package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModuleEventTest {
	WeltaNexBean bean;
	String flw;

	@BeforeEach
	void setUp() throws Exception {
		reset();
		bean = bean();
		user("u1", "张三", "13800000001");
		user("u2", "李四", "13800000002");
		flw = flow(bean, node("1", "", "u1", "A", ""));
		exec("insert into ts_mod values('M01','','订单')");
		// Only fields flagged 'Y' (c_ordnum and c_cus) take part in document names, conditions and
		// message text; c_not is flagged 'N'.
		exec("insert into ts_moddspqry values('00000001','M01','C','tbl_ord','c_ordnum',10,'订单号','Y'),"
				+ "('00000002','M01','C','tbl_ord','c_cus',10,'客户','Y'),('00000003','M01','C','tbl_ord','c_not',10,'备注','N')");
	}

	void setting(String sernum, String wrkflwnum, String usr) {
		assertTrue(bean.modbtwwrkflwOperate("DBA", "add", sernum, "M01", "M02", "C1", "E1", "新增", "请处理", usr, wrkflwnum,
				"Y", "", "", "", "", "", "", ""));
	}

	@Test
	void newDocumentStartsTheConfiguredFlow() throws Exception {
		setting("00000001", flw, "");
		// The bill values "A001,华为" are matched by position to the 'Y' fields in serial order.
		bean.excModBtwWrkFlw("DBA", "u1", "张三", "M01", "C1", "E1", "A001,华为", "", 0);
		List<String> doc = rows("select c_innnam,c_outnam,c_fig,c_flwnum,c_fldnum from tbi_docInf").get(0);
		// The name is built from the module name, then each 'Y' field as label(value), then the
		// setting's text.
		assertEquals("订单[订单号(A001)、客户(华为)]新增", doc.get(1));
		assertEquals("Y", doc.get(2));
		assertEquals(flw, doc.get(3));
		assertEquals("wrkflw", doc.get(4));
		List<String> item = rows("select c_innnam,c_flwnum,c_flwtchnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_creman,c_not from ts_wrkflwcurbns").get(0);
		assertEquals(doc.get(0), item.get(0));
		assertEquals(flw, item.get(1));
		assertEquals("1", item.get(2));
		assertEquals("M01", item.get(3));
		// The condition joins table.column='value' pairs for the 'Y' fields with " and ".
		assertEquals("tbl_ord.c_ordnum='A001' and tbl_ord.c_cus='华为'", item.get(4));
		// The call's arguments are kept joined by " ; ".
		assertEquals("u1 ; 张三 ; M01 ; C1 ; E1 ; A001,华为 ; ", item.get(5));
		assertEquals("备注", item.get(7));
	}

	@Test
	void messageSettingSendsToItsUsersAndTheClassUsers() throws Exception {
		// With no flow number, the setting only sends messages.
		setting("00000001", "", "u2");
		// Only C1's class users (u3 and u) receive; u4 belongs to C2.
		exec("insert into tba_gooclsprm values('00000001','C1','u3','R'),('00000002','C2','u4','R'),('00000003','C1','u','R')");
		bean.excModBtwWrkFlw("DBA", "u1", "张三", "M01", "C1", "E1", "A001,华为", "", 0);
		// No item is started.
		assertNull(one("select c_innnam from ts_wrkflwcurbns"));
		// The receivers are the setting's user plus C1's class users, sorted.
		assertEquals("u,u2,u3", one("select group_concat(c_rcvusr order by c_rcvusr) from ts_msg"));
		assertEquals("张三在订单中新增了 订单号(A001)、客户(华为),请处理 M02 内部流程消息",
				one("select concat_ws(' ',c_msgcnt,c_ref1,c_lbl) from ts_msg where c_rcvusr = 'u2'"));
	}

	@Test
	void settingsAreAddedChangedDeletedAndFound() throws Exception {
		setting("00000001", flw, "");
		setting("00000002", "", "u2");
		// Adding with a serial already in use returns false.
		assertFalse(bean.modbtwwrkflwOperate("DBA", "add", "00000002", "M09", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));
		// "mod" replaces every field of the setting.
		assertTrue(bean.modbtwwrkflwOperate("DBA", "mod", "00000002", "M01", "M02", "C1", "E2", "修改", "请看", "u1", "", "N", "注",
				"1", "2", "3", "4", "5", "6"));
		assertTrue(bean.modbtwwrkflwOperate("DBA", "del", "00000001", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));
		ArrayList all = bean.modbtwwrkflwFindAll("");
		assertEquals(1, all.size());
		// Each setting reads back as a list in the same order as the arguments to
		// modbtwwrkflwOperate.
		assertEquals(Arrays.asList("00000002", "M01", "M02", "C1", "E2", "修改", "请看", "u1", "", "N", "注", "1", "2", "3", "4", "5", "6"),
				all.get(0));
		assertEquals(all, bean.modbtwwrkflwFindOne("DBA", "00000002"));
		// A missing serial gives an empty list.
		assertEquals(0, bean.modbtwwrkflwFindOne("DBA", "00000001").size());
	}

	@Test
	void getDocNumByModIDAndBillLooksInTheLiveItemsFirstThenInTheArchive() throws Exception {
		// With only an archived item, the bill is found inside its comma-separated c_nesstrtch.
		exec("insert into ts_wrkflwcurbnsarc(c_curbnsnum,c_flwnummai,c_nesstrtch,c_innnam) values('00000001','M01','x,A001,y','D1')");
		assertEquals("D1", bean.getDocNumByModIDAndBill("", "M01", "A001", "", ""));
		exec("insert into ts_wrkflwcurbns(c_curbnsnum,c_flwnummai,c_nesstrtch,c_innnam) values('00000002','M01','x,A001,y','D2')");
		// Once a live item matches too, the live one wins.
		assertEquals("D2", bean.getDocNumByModIDAndBill("DBA", "M01", "A001", "", ""));
		// A different module matches nothing and gives "".
		assertEquals("", bean.getDocNumByModIDAndBill("DBA", "M02", "A001", "", ""));
	}
}
