package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
		UserState.getInstance().getOnlineUsers().add(new UserStateOne("u2", now - 40000));
		exec("insert into tbi_docInf(c_innnam,c_lckusr) values('D1','u1'),('D2','u2')");
		bean.TreadRun("DBA");
		assertEquals(1, UserState.getInstance().getOnlineUsers().size());
		assertEquals("u2", UserState.getInstance().getOnlineUsers().get(0).getUserId());
		assertEquals("", one("select c_lckusr from tbi_docInf where c_innnam = 'D1'"));
		assertEquals("u2", one("select c_lckusr from tbi_docInf where c_innnam = 'D2'"));
		assertEquals("u1 退出系统 G", one("select concat_ws(' ',c_usr,c_opr,c_oprtyp) from ts_oprlog"));
	}

	@Test
	void treadRunSendsDueRemindersAndTheirMobileCopyOnTheNextRun() throws Exception {
		exec("insert into ts_planDefine(c_usr,c_title,c_body,c_awokesta,c_realtime,c_awokeflg) values"
				+ "('u1','开会','三楼','B',?,'Y'),('u1','出差','北京','B',?,'Y')",
				new Timestamp(System.currentTimeMillis() - 1000), new Timestamp(System.currentTimeMillis() + 3600000));
		bean.TreadRun("DBA");
		assertEquals("L 开会(三楼) 日程管理消息,M 开会(三楼) 日程管理消息",
				one("select group_concat(concat_ws(' ',c_msgtyp,c_msgcnt,c_lbl) order by c_msgtyp) from ts_msg where c_rcvusr = 'u1'"));
		assertEquals("Y", one("select c_awokedone from ts_planDefine where c_title = '开会'"));
		assertNull(one("select c_awokedone from ts_planDefine where c_title = '出差'"));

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
		assertEquals(printed.indexOf("SMS to"), printed.lastIndexOf("SMS to"));
		assertEquals("Y", one("select c_mblsnd from ts_msg where c_msgtyp = 'M'"));
	}

	@Test
	void getClientNameReadsTheRegistration() throws Exception {
		assertEquals("", bean.getClientName("DBA"));
		exec("insert into ts_sysreg values('某某公司','REG')");
		assertEquals("某某公司", bean.getClientName("DBA"));
	}
}
