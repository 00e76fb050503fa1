package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.util.Arrays;
import java.util.List;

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
	}

	@Test
	void definedFlowStartsAtItsFirstNode() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""), node("2", "1", "u2", "A", ""));
		String bns = start(bean, flw, "D1");
		assertEquals("00000001", bns);
		List<String> row = rows("select c_flwnum,c_flwtchnum,c_flwtchusr,c_flwdir,c_not,c_freflwlbl from ts_wrkflwcurbns").get(0);
		assertEquals(Arrays.asList(flw, "1", "u1;;", "F", "备注", "N"), row);
	}

	@Test
	void returnToSystemArchivesTheItem() throws Exception {
		String flw = flow(bean, node("1", "", "u1", "A", ""));
		String bns = start(bean, flw, "D1");
		bean.bnsFlwReaTimCtr("DBA");
		confirm(bean, "D1", "u1", "S", "不同意");
		assertNull(one("select c_curbnsnum from ts_wrkflwcurbns"));
		assertEquals(bns, one("select c_curbnsnum from ts_wrkflwcurbnsarc"));
		assertEquals("N", one("select c_fig from tbi_docInf where c_innnam = 'D1'"));
		assertEquals("u1", one("select c_curusr from c_wrkflwstaarc where c_curbnsnum = ?", bns));
		assertEquals("“合同D1” 被 张三 退回，退回理由：不同意",
				one("select c_msgcnt from ts_msg where c_rcvusr = 'drafter'"));
	}
}
