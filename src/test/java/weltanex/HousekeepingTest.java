/*
 * Tests the periodic work of TreadRun and a few small bean calls. Covered are expiry of idle
 * sessions with release of their document locks, plan reminders turned into in-app and mobile
 * messages, the registration name, error logging with the session's address and user, and
 * operation regions for free-flow documents. setUp resets, then adds u1 with a mobile number,
 * which the reminder test needs.
 */
package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.ejb.EJBException;

import staticobject.UserState;
import staticobject.UserStateOne;

class HousekeepingTest {
	WeltaNexBean bean;

	@BeforeEach
	void setUp() throws Exception {
		reset();
		bean = bean();
		user("u1", "张三", "13800000001");
	}

	@Test
	void treadRunExpiresIdleUsersOnly() throws Exception {
		long now = System.currentTimeMillis();
		// MSGRCVITV 30 + REATIMCTRITVTIM 10 + 10 = 50 seconds
		UserState.getInstance().getOnlineUsers().add(new UserStateOne("u1", now - 60000));
		// u1 has been idle 60 seconds, past the limit; u2 has been idle 40 seconds, within it.
		UserState.getInstance().getOnlineUsers().add(new UserStateOne("u2", now - 40000));
		exec("insert into tbi_docInf(c_innnam,c_lckusr) values('D1','u1'),('D2','u2')");
		bean.TreadRun("DBA");
		assertEquals(1, UserState.getInstance().getOnlineUsers().size());
		assertEquals("u2", UserState.getInstance().getOnlineUsers().get(0).getUserId());
		// Expiring u1 clears its document lock to "" and writes one logout log row, while u2's
		// lock stays.
		assertEquals("", one("select c_lckusr from tbi_docInf where c_innnam = 'D1'"));
		assertEquals("u2", one("select c_lckusr from tbi_docInf where c_innnam = 'D2'"));
		assertEquals("u1 退出系统 G", one("select concat_ws(' ',c_usr,c_opr,c_oprtyp) from ts_oprlog"));
	}

	@Test
	void treadRunSendsDueRemindersAndTheirMobileCopyOnTheNextRun() throws Exception {
		// There are three plans: one for u1 already due, one for u1 due in an hour, and one for u2
		// already due with a NULL body and status S.
		exec("insert into ts_planDefine(c_usr,c_title,c_body,c_awokesta,c_realtime,c_awokeflg) values"
				+ "('u1','开会','三楼','B',?,'Y'),('u1','出差','北京','B',?,'Y'),('u2','值班',null,'S',?,'Y')",
				new Timestamp(System.currentTimeMillis() - 1000), new Timestamp(System.currentTimeMillis() + 3600000),
				new Timestamp(System.currentTimeMillis() - 2000));
		bean.TreadRun("DBA");
		// A due reminder for u1 makes one type L and one type M message, with the body in
		// parentheses after the title.
		assertEquals("L 开会(三楼) 日程管理消息,M 开会(三楼) 日程管理消息",
				one("select group_concat(concat_ws(' ',c_msgtyp,c_msgcnt,c_lbl) order by c_msgtyp) from ts_msg where c_rcvusr = 'u1'"));
		assertEquals("Y", one("select c_awokedone from ts_planDefine where c_title = '开会'"));
		assertNull(one("select c_awokedone from ts_planDefine where c_title = '出差'"));
		// A NULL body gives empty parentheses, and u2 gets a message even though it has no ts_usr
		// row.
		assertEquals("值班() Y", one("select concat(c_msgcnt,' ',c_awokedone) from ts_msg, ts_planDefine where c_rcvusr = 'u2' and c_title = '值班'"));

		// The SMS device writes to standard output, so output is captured across two further runs.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			bean.TreadRun("DBA");
			bean.TreadRun("DBA");
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed.contains("SMS to 13800000001: 开会(三楼)"), printed);
		// Only one "SMS to" line across both runs shows that the M message is sent once and then
		// flagged, which the next assertion checks.
		assertEquals(printed.indexOf("SMS to"), printed.lastIndexOf("SMS to"));
		assertEquals("Y", one("select c_mblsnd from ts_msg where c_msgtyp = 'M'"));
	}

	@Test
	void getClientNameReadsTheRegistration() throws Exception {
		// With no registration row the name is "".
		assertEquals("", bean.getClientName("DBA"));
		exec("insert into ts_sysreg values('某某公司','REG')");
		assertEquals("某某公司", bean.getClientName("DBA"));
	}

	@Test
	void setServiceGivesTheLogItsIpAndUser() throws Exception {
		WeltaNexBean session = new WeltaNexBean();
		session.setService("DBA", "10.1.2.3", "zhang");
		// The bean is activated and passivated before use, as a container would do.
		session.ejbActivate();
		session.ejbPassivate();
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try {
			// An unknown flow makes getNxtTch throw, and the error is logged to standard error
			// with this session's address and user.
			assertThrows(EJBException.class, () -> session.getNxtTch("DBA", "F9", "1", "F"));
		} finally {
			System.setErr(err);
			session.ejbRemove();
		}
		assertTrue(buf.toString("UTF-8").contains("ERROR 10.1.2.3 zhang WeltaNexBean.getNxtTch"), buf.toString("UTF-8"));
	}

	WrkFlwFreeDTO dto(String account, String area) {
		WrkFlwFreeDTO d = new WrkFlwFreeDTO();
		d.setAccount(account);
		d.setOprArea(area);
		return d;
	}

	@Test
	void operationRegionsOfAFreeFlowDocument() throws Exception {
		// Operation regions are keyed by document, so D1 and D2 are stored apart.
		assertEquals("保存成功", bean.createOprRegion("", "D1", Arrays.asList(dto("u1", "正文"), dto("u2", "意见"))));
		assertEquals("保存成功", bean.createOprRegion("DBA", "D2", Arrays.asList(dto("u3", "全部"))));
		// Saving D1 again replaces its regions and numbers them 1, 2 in list order, so u2 now
		// comes first.
		assertEquals("保存成功", bean.createOprRegion("DBA", "D1", Arrays.asList(dto("u2", "意见"), dto("u1", "附件"))));
		List<DocFolderFlowDTO> regions = bean.getOneOprRegionInfo("", "D1");
		assertEquals(2, regions.size());
		assertEquals("D1 1 u2 意见", regions.get(0).getC_innnam() + " " + regions.get(0).getC_index() + " " + regions.get(0).getC_user()
				+ " " + regions.get(0).getC_operateArea());
		assertEquals("2 u1 附件", regions.get(1).getC_index() + " " + regions.get(1).getC_user() + " " + regions.get(1).getC_operateArea());
		// A service name with a semicolon gives the failure message, and the lookup under that
		// name returns no regions.
		assertEquals("保存失败", bean.createOprRegion("DBA;", "D1", Arrays.asList(dto("u9", "x"))));
		assertEquals(0, bean.getOneOprRegionInfo("DBA;", "D1").size());

		exec("insert into ts_wrkflwcurbns(c_curbnsnum,c_flwnum,c_innnam) values('00000001','','D1'),('00000002','','D2')");
		// Only D1's item takes the new flow number; D2's stays empty, which gives the trailing
		// comma in "0003,".
		bean.updateFlwForFree("", "D1", "0003");
		assertEquals("0003,", one("select group_concat(c_flwnum order by c_curbnsnum) from ts_wrkflwcurbns"));
	}
}
