/*
 * Tests how flow folders and their nodes are defined through WeltaNexBean: how folder numbers are
 * chosen, the rows written to ts_wrkflwtch and ts_oprprmfld, and the matching folders on disk.
 * They also cover group expansion when nodes are saved, user and group pick lists, template files
 * and the paged template list. Each test starts from reset() and a fresh bean, and base holds the
 * temporary root so disk checks resolve against it.
 */
package weltanex;

import static org.junit.jupiter.api.Assertions.*;
import static weltanex.DbSupport.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.ejb.EJBException;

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
		// Numbers gain four digits per level: the first top folder is "0001" and its first child
		// appends "0001" to give "00010001". An empty service name is accepted too.
		assertEquals("0001", bean.addOneDir("DBA", "", "root", "admin"));
		assertEquals("00010001", bean.addOneDir("", "", "0001", "admin"));
		// The child's row has serial "00000002" because it is the second row in the table, plus a
		// default name, a node count of 1 and the creator.
		assertEquals("00000002 新建文件夹1 1 admin", one("select concat_ws(' ',c_sernum,c_flwnam,c_flwtchnum,c_flwcreman) from ts_wrkflwtch where c_flwnum = '00010001'"));
		assertEquals("0001 新建文件夹1,00010001 新建文件夹1",
				one("select group_concat(concat_ws(' ',c_fldnum,c_fldnam) order by c_fldnum) from ts_oprprmfld where c_prmtyp = 'wrkflw'"));
		// The folder path splits the number into four-digit levels, so "00010001" becomes
		// base/0001/0001.
		assertTrue(Files.isDirectory(base.resolve("0001/0001")));
	}

	@Test
	void savAllWrkFlwTchExpandsGroupsToTheirUsers() throws Exception {
		user("u1", "张三", "");
		user("u2", "李四", "", "g1");
		user("u3", "王五", "", "g1", "g2");
		user("u4", "赵六", "", "g2");
		// Node 1 names u1 and groups g1,g2. g1 holds u2 and u3, and g2 holds u3 and u4, so the
		// expansion is u2,u3,u4 with u3 only once. Node 2 names u4 and g2, which gives u3,u4.
		String flw = flow(bean, node("1", "", "u1", "A", "g1,g2"), node("2", "1", "u4", "S", "g2"));
		assertEquals("u1;u2,u3,u4;g1,g2|u4;u3,u4;g2",
				one("select group_concat(c_flwtchusr order by c_sernum separator '|') from ts_wrkflwtch where c_flwnum = ?", flw));
		List all = new ArrayList(bean.getAllTch("DBA", flw));
		// The read-back has 21 entries per node, so two nodes give 42, and each node's fields
		// start at offset 3 within its block, at positions 3 and 24.
		assertEquals(42, all.size());
		// The order here differs from node()'s: number, name, parent, prompt, users, usractpla,
		// groups, "A".
		assertEquals(Arrays.asList("1", "节点1", "", "请审批1", "u1", "A", "g1,g2", "A"), all.subList(3, 11));
		assertEquals(Arrays.asList("2", "节点2", "1", "请审批2", "u4", "S", "g2", "A"), all.subList(24, 32));
		Vector bad = new Vector(node("1", "", "u2", "A", ""));
		// The second node is cut to 10 entries, giving 21 in all. That is not a multiple of 11, so
		// the save must fail.
		bad.addAll(node("2", "1", "u3", "A", "").subList(0, 10));
		assertThrows(EJBException.class, () -> bean.savAllWrkFlwTch("DBA", "admin", flw, bad));
		// After the failed save the stored user fields are unchanged.
		assertEquals("u1;u2,u3,u4;g1,g2|u4;u3,u4;g2",
				one("select group_concat(c_flwtchusr order by c_sernum separator '|') from ts_wrkflwtch where c_flwnum = ?", flw));
		// Node 1's user field becomes NULL and node 2's becomes a plain "u9" with no ";" parts.
		exec("update ts_wrkflwtch set c_flwtchusr = case c_flwtchnum when '1' then null else 'u9' end where c_flwnum = ?", flw);
		all = new ArrayList(bean.getAllTch("DBA", flw));
		// A NULL user field reads back as "".
		assertEquals(Arrays.asList("", "A", "", "A"), all.subList(7, 11));
		assertEquals(Arrays.asList("u9", "S", "", "A"), all.subList(28, 32));
	}

	@Test
	void delOneDirOnANewBeanDeletesRowPermissionAndFolderAndPicksTheNextFolder() throws Exception {
		// This builds top folders 0001 to 0003, then 00020001 and 00020002 under 0002.
		for (int i = 0; i < 3; i++)
			bean.addOneDir("DBA", "", "root", "admin");
		bean.addOneDir("DBA", "", "0002", "admin");
		bean.addOneDir("DBA", "", "0002", "admin");
		// A template file inside 0003 checks that deleting removes a folder that still has
		// content.
		Files.writeString(base.resolve("0003/0003.tab"), "模板");
		// delOneDir returns the folder to select next: the previous sibling if there is one (0003
		// gives 0002, 00020002 gives 00020001), else the parent (00020001 gives 0002), and "root"
		// for a top folder with no earlier sibling.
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
		// The flow folder 0001 gets a child folder, 00010001, next to its two node rows.
		bean.addOneDir("DBA", "", flw, "admin");
		assertEquals(flw, bean.savOneDir("DBA", flw, "请假"));
		assertEquals("请假", one("select c_fldnam from ts_oprprmfld where c_fldnum = ?", flw));
		// Only folders are listed, as number and name pairs; the flow's node rows in ts_wrkflwtch
		// are left out.
		assertEquals(Arrays.asList("0001", "请假", "00010001", "新建文件夹1"), new ArrayList(bean.getAllDir("", "admin")));
	}

	@Test
	void getAllGrpOrAllUsrHasChkMarksTheChosenIds() throws Exception {
		user("u1", "张三", "");
		user("u2", "李四", "");
		user("u12", "王五", "");
		exec("insert into ts_grp values('g1','财务'),('g2','人事')");
		// Users come sorted by id as text (u1, u12, u2), and the chosen list "u2, u12" still marks
		// both despite the space after the comma.
		assertEquals(Arrays.asList("u1", "张三", "N", "u12", "王五", "Y", "u2", "李四", "Y"),
				new ArrayList(bean.getAllGrpOrAllUsrHasChk("DBA", "U", "u2, u12")));
		assertEquals(Arrays.asList("g1", "财务", "Y", "g2", "人事", "N"), new ArrayList(bean.getAllGrpOrAllUsrHasChk("DBA", "G", "g1")));
	}

	@Test
	void folderNumbersFollowTheLargestAtTheirLevel() throws Exception {
		for (int i = 0; i < 3; i++)
			bean.addOneDir("DBA", "", "root", "admin");
		// Deleting 0002 leaves 0001 and 0003, and 0001 is then renamed.
		bean.delOneDir("DBA", "0002");
		bean.savOneDir("DBA", "0001", "新建文件夹甲");
		// The next number follows the largest at that level, so it is 0004, not the freed 0002.
		// The default name ends in 4 whatever the other folders are called.
		assertEquals("0004", bean.addOneDir("DBA", "", "root", "admin"));
		assertEquals("新建文件夹4", one("select c_flwnam from ts_wrkflwtch where c_flwnum = '0004'"));
		assertEquals("00030001", bean.addOneDir("DBA", "", "0003", "admin"));
		assertEquals("000300010001", bean.addOneDir("DBA", "", "00030001", "admin"));
		bean.savOneDir("DBA", "00030001", "新建文件夹乙");
		// Renaming 00030001 does not change numbering, so its next sibling is 00030002.
		assertEquals("00030002", bean.addOneDir("DBA", "", "0003", "admin"));
		assertTrue(Files.isDirectory(base.resolve("0003/0001/0001")));
	}

	@Test
	void folderMistakesAreRefused() throws Exception {
		bean.addOneDir("DBA", "", "root", "admin");
		bean.addOneDir("DBA", "", "0001", "admin");
		// A number that would climb out of the root is refused with this message. No folder is
		// made beside base, and the row count stays at the two folders made above.
		EJBException e = assertThrows(EJBException.class, () -> bean.addOneDir("DBA", "", "../.", "admin"));
		assertEquals("文件夹编号错误", e.getMessage());
		assertFalse(Files.exists(base.resolve("../0001")));
		assertEquals("2", one("select count(*) from ts_wrkflwtch"));
		// The root itself can be neither renamed nor deleted.
		assertThrows(EJBException.class, () -> bean.savOneDir("DBA", "root", "x"));
		assertThrows(EJBException.class, () -> bean.delOneDir("DBA", "root"));
		// A folder that still has child folders is refused, and its directory stays on disk.
		e = assertThrows(EJBException.class, () -> bean.delOneDir("DBA", "0001"));
		assertEquals("该目录下有子目录，不能被删除", e.getMessage());
		assertTrue(Files.isDirectory(base.resolve("0001/0001")));
	}

	@Test
	void templateFileIsWrittenInGbkAndReadBackAsARelativePath() throws Exception {
		String flw = flow(bean, node("1", "", "", "A", ""));
		// Reading a template before one is saved throws.
		assertThrows(EJBException.class, () -> bean.redOneModFil("DBA", flw));
		bean.savOneModFil("DBA", flw, "<表单>请假单</表单>");
		// The template is stored as <number path>.tab under the root, encoded in GBK.
		assertEquals("<表单>请假单</表单>", new String(Files.readAllBytes(base.resolve("0001/0001.tab")), Charset.forName("GBK")));
		// The path comes back relative to the root, with a leading slash.
		assertEquals("/0001/0001.tab", bean.redOneModFil("", flw));
		EJBException e = assertThrows(EJBException.class, () -> bean.savOneModFil("DBA", "../.", "x"));
		assertTrue(e.getMessage().startsWith("流程文件位置有误"));
		// No file was written at the path a refused number would have produced.
		assertFalse(Files.exists(base.resolve(".././../..tab")));
		// The root option is read again on each save, so moving it redirects the next write.
		Path moved = Files.createTempDirectory("wrkflw");
		exec("update ts_opt set c_optval = ? where c_optnam = 'WRKFLWFILSYSDFTPTH'", moved.toString());
		bean.savOneModFil("DBA", flw, "新");
		assertTrue(Files.exists(moved.resolve("0001/0001.tab")));
	}

	@Test
	void templateListIsPagedWithTheTotalLast() throws Exception {
		// Three folders get templates and dated regions; a fourth is left without one.
		for (int i = 1; i <= 3; i++) {
			String flw = bean.addOneDir("DBA", "", "root", "admin");
			bean.savOneModFil("DBA", flw, "t");
			exec("update ts_wrkflwtch set c_flwcreday = ?, c_flwoprflddes = ? where c_flwnum = ?", "2026-01-0" + i, "区域" + i, flw);
		}
		bean.addOneDir("DBA", "", "root", "admin");
		// With page size 2, page 1 holds two rows of 8 entries and then the total, 2 × 8 + 1 = 17.
		// Rows run from the highest folder number down.
		List page = new ArrayList(bean.getFlwModFilLst("DBA", 2, 1));
		assertEquals(17, page.size());
		assertEquals(Arrays.asList("00000003", "0003", "新建文件夹3", "区域3", "0", "/0003/", "2026-01-03 00:00:00", "admin"), page.subList(0, 8));
		assertEquals("0002", page.get(9));
		assertEquals(Arrays.asList("00000001", "0001"), new ArrayList(bean.getFlwModFilLst("", 2, 2)).subList(0, 2));
		// A page past the last row holds only the total, 3, because the folder without a template
		// is not counted.
		assertEquals(Arrays.asList("3"), new ArrayList(bean.getFlwModFilLst("DBA", 2, 3)));
	}
}
