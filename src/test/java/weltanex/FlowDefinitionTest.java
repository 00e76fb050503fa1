package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FlowDefinitionTest {
	WeltaNexBean bean;
	Path base;

	@BeforeEach
	void setUp() throws Exception {
		base = reset();
		bean = bean();
	}

	@Test
	void addOneDirMakesRowPermissionAndFolder() throws Exception {
		assertEquals("0001", bean.addOneDir("DBA", "", "root", "admin"));
		assertEquals("00010001", bean.addOneDir("", "", "0001", "admin"));
		assertEquals("00000002 新建文件夹1 1 admin", one("select concat_ws(' ',c_sernum,c_flwnam,c_flwtchnum,c_flwcreman) from ts_wrkflwtch where c_flwnum = '00010001'"));
		assertEquals("0001 新建文件夹1,00010001 新建文件夹1",
				one("select group_concat(concat_ws(' ',c_fldnum,c_fldnam) order by c_fldnum) from ts_oprprmfld where c_prmtyp = 'wrkflw'"));
		assertTrue(Files.isDirectory(base.resolve("0001/0001")));
	}

	@Test
	void savAllWrkFlwTchExpandsGroupsToTheirUsers() throws Exception {
		user("u1", "张三", "");
		user("u2", "李四", "", "g1");
		user("u3", "王五", "", "g1", "g2");
		user("u4", "赵六", "", "g2");
		String flw = flow(bean, node("1", "", "u1", "A", "g1,g2"), node("2", "1", "u4", "S", "g2"));
		assertEquals(Arrays.asList("u1;u2,u3,u4;g1,g2", "u4;u3,u4;g2"),
				new ArrayList<Object>(rows("select c_flwtchusr from ts_wrkflwtch where c_flwnum = ? order by c_sernum", flw)
						.stream().map(r -> r.get(0)).toList()));
		List all = new ArrayList(bean.getAllTch("DBA", flw));
		assertEquals(42, all.size());
		assertEquals(Arrays.asList("1", "节点1", "", "请审批1", "u1", "A", "g1,g2", "A"), all.subList(3, 11));
		assertEquals(Arrays.asList("2", "节点2", "1", "请审批2", "u4", "S", "g2", "A"), all.subList(24, 32));
	}

	@Test
	void delOneDirOnANewBeanDeletesRowPermissionAndFolderAndPicksTheNextFolder() throws Exception {
		for (int i = 0; i < 3; i++)
			bean.addOneDir("DBA", "", "root", "admin");
		bean.addOneDir("DBA", "", "0002", "admin");
		bean.addOneDir("DBA", "", "0002", "admin");
		Files.writeString(base.resolve("0003/0003.tab"), "模板");
		assertEquals("0002", bean().delOneDir("DBA", "0003"));
		assertNull(one("select c_flwnum from ts_wrkflwtch where c_flwnum = '0003'"));
		assertNull(one("select c_fldnum from ts_oprprmfld where c_fldnum = '0003'"));
		assertFalse(Files.exists(base.resolve("0003")));
		assertEquals("00020001", bean().delOneDir("DBA", "00020002"));
		assertEquals("0002", bean().delOneDir("", "00020001"));
		assertEquals("root", bean().delOneDir("DBA", "0001"));
	}

	@Test
	void getAllDirListsFoldersNotNodes() throws Exception {
		String flw = flow(bean, node("1", "", "", "A", ""), node("2", "1", "", "A", ""));
		bean.addOneDir("DBA", "", flw, "admin");
		bean.savOneDir("DBA", flw, "请假");
		assertEquals(Arrays.asList("0001", "请假", "00010001", "新建文件夹1"), new ArrayList(bean.getAllDir("", "admin")));
	}

	@Test
	void getAllGrpOrAllUsrHasChkMarksTheChosenIds() throws Exception {
		user("u1", "张三", "");
		user("u2", "李四", "");
		user("u12", "王五", "");
		exec("insert into ts_grp values('g1','财务'),('g2','人事')");
		assertEquals(Arrays.asList("u1", "张三", "N", "u12", "王五", "Y", "u2", "李四", "Y"),
				new ArrayList(bean.getAllGrpOrAllUsrHasChk("DBA", "U", "u2, u12")));
		assertEquals(Arrays.asList("g1", "财务", "Y", "g2", "人事", "N"), new ArrayList(bean.getAllGrpOrAllUsrHasChk("DBA", "G", "g1")));
	}
}
