/*
 * Keeps workflow definitions and running workflow items for each tenant database: folder and node
 * rows in ts_wrkflwtch, items in ts_wrkflwcurbns, per-user step rows in c_wrkflwcursta and
 * messages in c_wrkflwmsglog, each with an archive table. Most methods replace a null or empty
 * tenant with "DBA", borrow a pooled connection and free it in finally. usrCfmBnsOnTch drives an
 * item: setUsrSta records the user's action and checkBnsContinue decides whether the step is
 * complete. Then bnsCtnExc moves the item to the node getNxtTch finds, or rcmCurBns, rcmCurBnsSta
 * and rcmCurBnsMsg archive it. Serial numbers are a table's maximum plus one, padded to eight
 * digits and taken under sernumLock.
 */
package weltanex;
import common.URLManage;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.fax.FaxBean;
import common.log.Logger;
import common.utils.Utils;
import doclib.DocInfSesBean;
import enterbean.EntSys;
import enterepknl.LogManSesEJBBean;
import enterepknl.ModSesBean;
import enterepknl.MsgSesEJBBean;
import enterepknl.OptSesEJBBean;
import enterepknl.UsrPrmSesEJBBean;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import javax.ejb.EJBException;
import staticobject.UserState;
import staticobject.UserStateOne;

public class WeltaNexBean{	

	/**
	 * Shared by every instance. Methods borrow with getConnection("enter", tenant) and hand the
	 * connection back with freeConnection under the key "enter" plus the tenant.
	 */
	static DBConnectionManager manager = DBConnectionManager.getInstance(); //连接池管理实例
	
	FaxBean faxBean = new FaxBean();
	
	/**
	 * Helper beans that methods rebuild and give setService before use. Because they are instance
	 * fields, the last one built stays in place after a call. isUserOnline and delMailLog rely on
	 * the msgSesEJB and optSesEJB that TreadRun set before calling them.
	 */
	UsrPrmSesEJBBean usrPrmSes = null;
	OptSesEJBBean optSesEJB = null;
	MsgSesEJBBean msgSesEJB = null;
   
    
	/**
	 * IP地址
	 */
	String strCommonIP = "";
	/**
	 * 公共使用中的用户名
	 */
	String strCommonUser = ""; //增加当前用户为了日志用
	/**
	 * 使用中的数据库信息
	 */
	String strDbname = ""; //用来记录数据库类型
	/**
	 * 手动设置日志信息
	 */
	static Logger log = new Logger();
	/**
	 * Held by each method that takes the next serial number (the table's largest plus one) and
	 * inserts rows under it, so two sessions never take the same number.
	 */
	static final ReentrantLock sernumLock = new ReentrantLock();
	
	static boolean mailReceiveFlg = false;
	static boolean personmailReceiveFlg = false;
	/**
	 * Reads the database type once. strDbname "ASE" makes stored-procedure calls use the literal
	 * "execute dbo..." form, and "ASA" the "{call DBA...(?)}" form. Any other value lets each
	 * method decide from its tenant or dbURL. A failure is logged and strDbname stays empty.
	 */
	public WeltaNexBean(){
	
		try{
			
			strDbname =  EntSys.getDbname();
		}
		catch(Exception e){
			log.writeLog("ERROR",strCommonIP, strCommonUser,"OptSesEJBBean","ejbCreate",e.getMessage());
		}
	}

	
	public void ejbRemove(){}
	
	public void ejbActivate(){}
	
	public void ejbPassivate(){}
	
	
	
	
	

	
	
	/**
	 * Only the caller's IP and user are kept. They go into every log entry and are handed on to
	 * the helper beans' setService. dbURL is not stored, because each method takes its tenant as
	 * an argument.
	 */
	public void setService(String dbURL, String inIP, String inUser){
		
		try{
			
			strCommonIP = inIP;
			strCommonUser = inUser;
		 
		}
		catch(Exception e){
			log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","setService three parameters",e.getMessage());
		}
		
	}
	
	
	
	/**
	 * 为文件夹（和文件夹一一对应的域）新建一个节点域
	 * @param tenantID 
	 * @return 返回新节点域的值，失败时抛出EJBException.
	 */
	public String addOneDir(String tenantID,String c_objnum,String c_flwnum,String usrid)
	{
		 // int_num1 tracks the largest sibling folder number and int_num2 the largest numeric
		 // suffix after the 新建文件夹 prefix among sibling names. Both are raised by one to form the
		 // new number and name. lng_sernum tracks the largest c_sernum of the whole table.
		 String newdptnum = "";
		 String newdptnam = "";
		 int int_num1=0;
		 int int_num2=0;
		 long lng_sernum = 0;
		 String sql;
		 Connection connectionCommon = null;
		 PreparedStatement cs = null;
		 PreparedStatement cs1 = null;
		 ResultSet rs = null;
		 

	     // Taken before the try, so the finally can release it on every path. The scan, the
	     // directory creation and the insert all happen while it is held, and an exception
	     // anywhere inside still unlocks.
	     sernumLock.lock();
	     try{	  
	    	 
		     // A null or empty tenant falls back to "DBA", both for the connection and for the two
		     // helper beans set up below.
		     if(tenantID==null || tenantID.equals(""))tenantID="DBA";
		    
		     usrPrmSes = new UsrPrmSesEJBBean();
			 usrPrmSes.setService(tenantID,strCommonIP, strCommonUser);
			 optSesEJB = new OptSesEJBBean();
			 optSesEJB.setService(tenantID,strCommonIP, strCommonUser);
		     
		     connectionCommon = manager.getConnection("enter", tenantID);
		 
			 // Every row of the table is read once. c_sernum gives the next serial number across
			 // all flows, and c_flwnum with c_flwnam give the next free folder number and default
			 // name among the siblings.
			 sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr"
			       + ",c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt"
				   + ",c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot"
				   + " from ts_wrkflwtch";				 
			 cs = connectionCommon.prepareStatement(sql);
			 rs = cs.executeQuery();
			 
			
			 
			 
			 
			 
			
			 
			 // "root" means a new top-level folder, whose number has four digits. Any other
			 // c_flwnum is the parent, and the child's number is the parent followed by four more
			 // digits.
			 if(c_flwnum.equals("root"))//追加在根目录(一级目录)下
			 {
				 //先得到最大SERNUM,并遍历一次rs，得到最大的方案名序号
				 //rs用后，记得关闭
				 newdptnum="0001";			
				
				 // Only top-level rows, those with a trimmed c_flwnum of exactly four characters,
				 // count for the number and the name. For example, numbers 0001, 0002 and 0007
				 // with name suffixes 3 and 12 leave int_num1 at 7 and int_num2 at 12.
				 while(rs.next()){
					 // Each c_sernum is parsed as an integer after trimming. A non-numeric
					 // c_sernum throws NumberFormatException, which the catch logs and rethrows as
					 // EJBException.
					 if(Integer.parseInt(rs.getString("c_sernum").trim())>=lng_sernum)
						lng_sernum=Integer.parseInt(rs.getString("c_sernum").trim());					
				
					 //根据得到的namnum获得名字后缀的数值原本，并得到数值最大的那一个，作为新建的文件名头
					 if(rs.getString("c_flwnam").trim().length()>5 && rs.getString("c_flwnam").trim().substring(0,5).equals("新建文件夹") && rs.getString("c_flwnam").trim().substring(5).matches("\\d{1,9}"))
					     if(rs.getString("c_flwnum").trim().length()==4 && Integer.parseInt(rs.getString("c_flwnam").trim().substring(5,rs.getString("c_flwnam").trim().length())) > int_num2)
					     	int_num2 = Integer.parseInt(rs.getString("c_flwnam").trim().substring(5,rs.getString("c_flwnam").trim().length()));
				
				  
					 //根据得到的结果得到目前最大的域编号
				     if(rs.getString("c_flwnum").trim().length()==4 && Integer.parseInt(rs.getString("c_flwnum").trim()) > int_num1)
				     	int_num1 = Integer.parseInt(rs.getString("c_flwnum").substring(0,4));	
				
				 }
	 
				 // Continuing the example, the new folder gets number 8, padded below to "0008",
				 // and the name suffix 13. Gaps are not reused because only the maximum counts. A
				 // result of 10000 or more is left unpadded, with five characters.
				 int_num1 += 1;
				 int_num2 += 1;
				 newdptnam = "新建文件夹" + int_num2;
				 newdptnum = String.valueOf(int_num1);
			 
				 //填充0使长度为4
				 if(newdptnum.length()==1)
				     newdptnum = "000" + newdptnum;
				 else if(newdptnum.length()==2)
					 newdptnum = "00" + newdptnum;
				 else if(newdptnum.length()==3)
					 newdptnum = "0" + newdptnum;
				 else 
					 newdptnum = "" + newdptnum;	 
			 }
			 else//否则，追加在选中的目录下 (一级目录之外的目录)
			 {
				 //先得到最大SERNUM,并遍历一次resultset,得到最大的方案名序号
				 //rs用后，记得关闭
				 newdptnum = c_flwnum + "0001";
				
				 // Only direct children count: rows whose trimmed c_flwnum is exactly four
				 // characters longer than the parent and starts with it. For parent 0002 with
				 // children 00020001 and 00020005, int_num1 ends at 5 and the new folder becomes
				 // 00020006. A grandchild such as 000200010003 fails the length test.
				 while(rs.next()){	 
					 if(Integer.parseInt(rs.getString("c_sernum").trim())>=lng_sernum)
					    lng_sernum=Integer.parseInt(rs.getString("c_sernum").trim()) ;
				 	
				     if(rs.getString("c_flwnum").trim().length()==c_flwnum.length()+4 && rs.getString("c_flwnum").trim().substring(0,c_flwnum.length()).equals(c_flwnum))
				     {
				     	//临时变量保存当前记录的序列号 
				        String strTmp = rs.getString("c_flwnum").trim();
					 
				     	//判断当前域编号的序列号是否已经超过目前的域序列号------ 根据查出来的相关域编号，得到同一目录下域中最大序列号
				     	if(Integer.parseInt(strTmp.substring(strTmp.length()-4,strTmp.length())) > int_num1)
				     	{
				     		int_num1 = Integer.parseInt(strTmp.substring(strTmp.length()-4,strTmp.length()));
				     	}
	                
				     	//判断当前域名的对应序列号是否已经超过目前的序列号-----根据查出来的相关域名，得到同一目录下域名中最大序列号
		             	 String str_tmp = rs.getString("c_flwnam").trim();
		                 // Only a name made of the prefix and a number counts; any other name is
		                 // passed over.
		                 if(str_tmp.indexOf("新建文件夹") != -1 && str_tmp.substring(5).matches("\\d{1,9}"))
		                 {
				       	   // Name suffixes are counted per parent, so folders under two different
				       	   // parents can each get the name with suffix 1. The regex limits a
				       	   // suffix to nine digits, so the parse fits an int.
				       	   if(Integer.parseInt(str_tmp.substring(5,str_tmp.length())) > int_num2)
				      		 int_num2 = Integer.parseInt(str_tmp.substring(5,str_tmp.length()));
		                 }
				     }
				 }
				 
				 // Same increment and padding as the top-level branch; the four padded digits are
				 // then appended to the parent number.
				 int_num1 += 1;
				 int_num2 += 1;
				 newdptnam = "新建文件夹" + int_num2 ;
				 newdptnum = String.valueOf(int_num1);
			 
				 //填充0使长度为4
				 if(newdptnum.length()==1)
					newdptnum = "000" + newdptnum;
				 else if(newdptnum.length()==2)
					newdptnum = "00" + newdptnum;
				 else if(newdptnum.length()==3)
					newdptnum = "0" + newdptnum;
				 else
					newdptnum = "" + newdptnum;	 
			 
				 newdptnum = c_flwnum + newdptnum;
			 }

	/**********************************更新用户权限表*******************************************************************/
			 try{
			 	
			   // A failed permission grant is only printed. The directory and the row are still
			   // created, so the folder can exist without its permission entry.
			   usrPrmSes.addOprPrmFld(tenantID,"wrkflw",newdptnum,"",newdptnam);
			 }catch(Exception e){
			   System.err.println("error in usrPrmSes.addOprPrmFld!");
			   e.printStackTrace();
			 }
	/**********************************在文件树生成相关的目录结构***************************************************/
		 //向文件树中相应的位置添加目录
			 
			 String str_fileName = optSesEJB.getOptVal(tenantID,"WRKFLWFILSYSDFTPTH");
			 
			 // An empty base path stops the call before any directory or row is made. The
			 // EJBException passes through the catch, which logs it and throws a new EJBException
			 // with the same message.
			 if(str_fileName.equals(""))
			 	throw new EJBException("取得的目录路径错误");
			 
			 // The base directory is the tenant's WRKFLWFILSYSDFTPTH option. Each four-character
			 // group of the new number becomes one directory level below it, so 00020006 gives
			 // <base>/0002/0006/.
			 File baseDir = new File(str_fileName);
			 
			 for(int i = 0; i < newdptnum.trim().length()/4; i++)
			 {
			     str_fileName = str_fileName + "/" + newdptnum.substring(i*4,i*4+4); 
			 }
			 
			 str_fileName = str_fileName + "/";
	    //找到此路径
	    	File file = new File(str_fileName);
	    	// The canonical check refuses a number whose resolved path would leave the base
	    	// directory. Only after it passes is the tree created with mkdirs, which also makes
	    	// any missing parent levels.
	    	if(!isInsideDir(baseDir, file))
	    		throw new EJBException("文件夹编号错误");
		 
	    //创建目录
	    	file.mkdirs();
	    
	/*******************************向数据库中插入一条记录项，用来管理在文件夹节点下的流程**********************************/
   
	/***********************************ts_wrkflwtch表中数据的填充****************************************/	     
	     //设置ts_wrkflwtch表中记录的计数
		 
		 String str_sernum = "";
		 // The new row's c_sernum is the table-wide maximum plus one: a maximum of 00000041 gives
		 // 42, padded to 00000042. Values of 100000000 and above match no branch and leave
		 // str_sernum empty.
		 lng_sernum += 1;
		 
		 if(lng_sernum < 10)//取前面填充7个0
		 	str_sernum = "0000000" + lng_sernum;
		 else if(lng_sernum < 100)//取前面填充6个0
		 	str_sernum = "000000" + lng_sernum;
		 else if(lng_sernum < 1000)//取前面填充5个0
		 	str_sernum = "00000" + lng_sernum;
		 else if(lng_sernum < 10000)//取前面填充4个0
		 	str_sernum = "0000" + lng_sernum;
		 else if(lng_sernum < 100000)//取前面填充3个0
		 	str_sernum = "000" + lng_sernum;
		 else if(lng_sernum < 1000000)//取前面填充2个0
		 	str_sernum = "00" + lng_sernum;
		 else if(lng_sernum < 10000000)//取前面填充1个0
		 	str_sernum = "0" + lng_sernum;
		 else if(lng_sernum < 100000000)
		 	str_sernum = String.valueOf(lng_sernum);
	 
		 
		 // This row is the folder's main row. Its empty c_flparwtchnum is how getAllDir,
		 // getFlwModFilLst, savOneModFil and savAllWrkFlwTch tell it from node rows. c_flwtchnum
		 // starts at "1" and c_flwtchusr at ";;". c_reldir stays null until savOneModFil stores
		 // the model path.
		 sql="insert into ts_wrkflwtch(c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam"
	    	+ ",c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp"
	    	+ ",c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft"
	        + ",c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman"
	        + ",c_flwnot) values(?,?,?,?,?,?,?,?,?,?,?"
	        + ",?,?,?,?,?,?,?,?,?,?)";
		 cs1= connectionCommon.prepareStatement(sql);
			
		 // The creation time is cut to whole seconds. getFlwModFilLst later orders models by this
		 // c_flwcreday.
		 Timestamp senTim = new Timestamp(new Date().getTime()); 
		 senTim.setNanos(0);
		 
		 
		 
		 
		 cs1.setString(1,str_sernum);
		 cs1.setString(2,newdptnum);
		 cs1.setString(3,newdptnam);
		 cs1.setString(4,"1");//默认节点编号位1
		 cs1.setString(5,"");//默认为空
		 cs1.setString(6,"");//默认为空
		 cs1.setString(7,null);//所有信息都为空
		 cs1.setString(8,";;");//默认值
		 cs1.setString(9,null);//所有信息都为空
		 cs1.setString(10,null);//所有信息都为空
		 cs1.setString(11,null);//所有信息都为空
		 cs1.setString(12,null);//所有信息都为空
		 cs1.setString(13,null);//所有信息都为空
		 cs1.setString(14,null);//所有信息都为空
		 cs1.setString(15,null);//所有信息都为空
		 cs1.setTimestamp(16,null);//所有信息都为空
		 cs1.setByte(17,(byte)0);
		 cs1.setString(18,null);//所有信息都为空
		 cs1.setTimestamp(19,senTim);
		 // The creator column takes the usrid argument, not strCommonUser.
		 cs1.setString(20,usrid);
		 cs1.setString(21,null);
		 
		
		 
		 cs1.executeUpdate();
		 cs1.close();
		 
     }
     
     catch(Exception ex){
     	// Every failure, including the EJBExceptions thrown above, is logged and rethrown as a new
     	// EJBException that carries only the message.
     	log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","addOneDir",ex.getMessage());
		 throw new EJBException(ex.getMessage());
     }
     finally{
     	// The lock is released before the cleanup, so a failure while closing cannot leave it
     	// held.
     	sernumLock.unlock();
     	try{
		    if(rs != null)rs.close();
		    if(cs != null)cs.close();
		    if(connectionCommon!=null)manager.freeConnection("enter"+tenantID,connectionCommon);
    }catch(Exception e){
    	log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","addOneDir",e.getMessage());
	    throw new EJBException(e.getMessage());
    }
     }
/***********************************return*****************************************/ 
     return newdptnum;
  }//of public String addOneDir
  
  /**
	 * 保存---修改节点中的文件夹的名称
	 * @param tenantID,c_dirnum,c_dirnam
	 * @return 文件夹的域编号 
	 */
  
  
  public String savOneDir(String tenantID,String c_dirnum,String c_dirnam)
	{
	  // Renames a folder. The update matches every ts_wrkflwtch row that carries c_dirnum, so the
	  // main row and any node rows of the folder all get the new c_flwnam. The permission entry is
	  // renamed next. The number itself never changes and is returned as given.
	  Connection connectionCommon = null;
	  PreparedStatement cs = null;
	  String sql = "";
	 
	  // Checked before the try, so the "root" refusal is thrown without being logged; a null
	  // c_dirnum throws NullPointerException here.
	  if(c_dirnum.equals("root"))
	     throw new EJBException("请选择要修改的文件夹");  
	 
	  try{	     
		 if(tenantID==null || tenantID.equals("")) tenantID="DBA";
		 connectionCommon = manager.getConnection("enter",tenantID);
		 //根据文件夹的域编号，更新其对应的域名
		 sql = "update ts_wrkflwtch set c_flwnam = ? where c_flwnum = ?";
		 cs = connectionCommon.prepareStatement(sql);
			
		 cs.setString(1,c_dirnam);
		 cs.setString(2,c_dirnum);
		 cs.executeUpdate();
		 cs.close();		 
		 //更新用户权限表
		 usrPrmSes = new UsrPrmSesEJBBean();
		 usrPrmSes.setService(tenantID,strCommonIP,strCommonUser);		 
		 // Runs after the row update. If it fails, the row keeps the new name while the permission
		 // entry keeps the old one, and the error is logged and rethrown.
		 usrPrmSes.savOprPrmFldforwrk(tenantID,"wrkflw",c_dirnum,c_dirnam);
	  }catch(Exception ex){
		 log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","savOneDir",ex.getMessage());
		 throw new EJBException(ex.getMessage());
	  }finally{
  	    try{
          if(connectionCommon!=null)manager.freeConnection("enter"+tenantID,connectionCommon);
        }catch(Exception e){
	      log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","savOneDir",e.getMessage());
	      throw new EJBException(e.getMessage());
        }	 	
	  }
	  
	  return c_dirnum;
	}//of public String savOneDir

	
	/**
	 * 删除节点
	 * @param tenantID,c_dirnum
	 * @return 删除后应选中的文件夹编号
	 */
public String delOneDir(String tenantID,String c_dirnum)
{
   //设置返回值
   String str_return = "";
   // Deletion runs in a first try whose errors are rethrown. A second try then picks the folder
   // the caller should select next; its errors are only logged, and str_return keeps whatever it
   // held by then.
   String error = "";
  
   if(c_dirnum.equals("root"))
   {
	   error = "请选择要删除的文件夹";
	    throw new EJBException(error);
   }
   
   Connection connectionCommon = null;
   
   try{
	  /*********取得ts_wrkflwtch表中内容更新，包括表中文件的信息**************/
	   if(tenantID==null || tenantID.equals("")) tenantID="DBA";
		  optSesEJB = new OptSesEJBBean();
		 
		 optSesEJB.setService(tenantID,strCommonIP, strCommonUser);
		 usrPrmSes = new UsrPrmSesEJBBean();
		 usrPrmSes.setService(tenantID,strCommonIP, strCommonUser);
		 connectionCommon = manager.getConnection("enter", tenantID);
	  
		 
		 //得到绝对路径
		 String str_fileName = optSesEJB.getOptVal(tenantID,"WRKFLWFILSYSDFTPTH");
		 
		 if(str_fileName.equals(""))
			throw new EJBException("取得的目录路径错误");
		   
			//根据文件夹的域编号，将其从流程定义表中去掉
		 
		 int count = 0; int j;  
		 // The prefix count covers the folder's own main row, any node rows that share its number,
		 // and all descendants: 0002 matches 0002, 00020001 and 000200010003. A count above one
		 // blocks the delete, so only a folder without children and without saved node rows can
		 // go.
		 String sql = "select count(c_sernum) as resultCount from ts_wrkflwtch where c_flwnum like ?";
		 PreparedStatement cs = connectionCommon.prepareStatement(sql);
		 cs.setString(1,c_dirnum + "%");
		 ResultSet resultset = cs.executeQuery();
		 while(resultset.next()){
		    count = resultset.getInt("resultCount");
		 }
		 cs.close();
				
		 if(count > 1)
		    throw new EJBException("该目录下有子目录，不能被删除");
		   
		
		    
		    //根据获得的目录层数来进行循环，进而得到目录的绝对路径
		    String file = "";
		    String dir = "";
		    // Rebuilds the folder's directory the way addOneDir made it, one level per four
		    // characters. The model file inside is named <c_dirnum>.tab, as savOneModFil writes
		    // it.
		    for(j = 0; j < c_dirnum.trim().length()/4; j++)
		    {
		        //修改str_dir成能接在实际路径上的形式
		        dir = dir +  "/" + c_dirnum.substring(j*4,j*4+4);
		    }
		    
		    dir = str_fileName + dir + "/";//得到的某一目录的绝对路径
		    
		    file = dir + c_dirnum + ".tab";
		    
		    
		    //得到文件和文件夹
		    File realFile = new File(file);
		    File realDir = new File(dir);
		    
		    File baseDir = new File(str_fileName);
		    // Both the directory and the model file must resolve inside the base before anything
		    // is deleted.
		    if(!isInsideDir(baseDir, realDir) || !isInsideDir(baseDir, realFile))
		        throw new EJBException("文件夹编号错误");
		    
		    // The database row is deleted first, then the .tab file, then the directory, then the
		    // permission entry.
		    sql = "delete from ts_wrkflwtch where c_flwnum = ?";
		    cs = connectionCommon.prepareStatement(sql);
		    cs.setString(1,c_dirnum);
		    cs.executeUpdate();
		    cs.close();
		    
		    //删除文件和文件夹
		    realFile.delete();
		    // File.delete on a directory succeeds only when it is empty; otherwise it returns
		    // false and the directory stays on disk.
		    realDir.delete();
		    
		    //删除数据库中的设置项
		    this.usrPrmSes.delOprPrmFld(tenantID,"wrkflw",c_dirnum,"");
	   	   	  
   }catch(Exception ex){
	   log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","delOneDir",ex.getMessage());
	   throw new EJBException(ex.getMessage());
   }
   
   try{
	   
	   //选中某一枝叶
	    Vector vctTmp1 = new Vector(usrPrmSes.getOprPrmDir(tenantID,"wrkflw"));
	    
	    str_return = "";
	    int flag = 0;
	 
        // A nested folder selects its closest earlier sibling, else its parent. The loop keeps any
        // same-length entry between parent+"0001" and c_dirnum that is not below the current pick,
        // which ends at the largest. Deleting 00020005 with siblings 00020001 and 00020003 returns
        // 00020003; with no earlier sibling it returns 0002.
        if(c_dirnum.length() != 4)
        {
      	  str_return = c_dirnum.substring(0,c_dirnum.length() - 4);
      	  str_return = str_return.concat("0001");
          for(int k=0;k<vctTmp1.size();k++)
          {
       	    String temp = (vctTmp1.get(k)).toString().trim();
       	    if(temp.length()==c_dirnum.length() && temp.compareTo(str_return)>=0 && temp.compareTo(c_dirnum)<0)
       	    {
       	    	str_return = temp;
       	    	flag = 1;
       	    }
          }
          if(flag == 0)//无同级前序文件夹时选中父目录
      	    str_return = c_dirnum.substring(0,c_dirnum.length() - 4); 
     	}
        else
        {
      	  // A top-level folder does the same with "0001" as the lower bound and selects "root"
      	  // when no earlier top-level folder exists.
      	  str_return = "0001";
      	  for(int k=0;k<vctTmp1.size();k++)
            {
         	  String temp = (vctTmp1.get(k)).toString().trim();
         	  if(temp.length()==c_dirnum.length() && temp.compareTo(str_return)>=0 && temp.compareTo(c_dirnum)<0)
         	  {
         		str_return = temp;
         		flag = 1;
         	  }
            }
            if(flag == 0)//无同级前序文件夹时选中根目录
          	  str_return = "root";
        }
     }catch(Exception ex){
	   log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","delOneDir",ex.getMessage());
   }finally{
	  try{	
		    if(connectionCommon != null)manager.freeConnection("enter"+tenantID,connectionCommon);
	  }catch(Exception e){
		  log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","delOneDir",e.getMessage());
		  throw new EJBException(e.getMessage());
	  }
   }
   // Returns a sibling number, a parent number, "root", or "" when the selection step failed
   // before setting anything.
   return str_return;

		
}//of public String delOneDir(String tenantID,String c_dirnum)

	/**
	 * Compares canonical paths, which resolve "." and ".." and symbolic links. Appending the
	 * separator to the base stops a sibling such as /data/wf2 from matching a base of /data/wf. A
	 * target that resolves to the base itself does not count as inside.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	


  /** 获取流程的所有节点,每个节点依次放入21项 */
  public Collection getAllTch(String tenantID,String c_dirnum)
  {
    // Returns one flat Vector with 21 entries per row of the folder, rows in c_sernum order, so a
    // caller steps through it by 21. Entries 8 and 10 are not raw columns. They are cut from
    // c_flwtchusr: the users before the first ';' and the groups after the last one, so
    // "u1,u2;a,b;g1" gives "u1,u2" and "g1". c_flwtchgrp itself is not returned.
    Vector vct=new Vector();
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      String sql="";
      connectionCommon = manager.getConnection("enter",tenantID);
      
      sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_dirnum);
      ResultSet resultset = cs.executeQuery();
      while (resultset.next())
      {
        vct.add(Utils.nullToSpace(resultset.getString(1)));
        vct.add(Utils.nullToSpace(resultset.getString(2)));
        vct.add(Utils.nullToSpace(resultset.getString(3)));
        vct.add(Utils.nullToSpace(resultset.getString(4)));
        vct.add(Utils.nullToSpace(resultset.getString(5)));
        vct.add(Utils.nullToSpace(resultset.getString(6)));
        vct.add(Utils.nullToSpace(resultset.getString(7)));

        String strUsrGrp=Utils.nullToSpace(resultset.getString(8));//赋值(";USR1;USR2;USR3;")
        // c_flwtchusr has the form ";USR1;USR2;USR3;". When it is empty or starts with ';' the
        // slot is left empty. Otherwise the text before the first ';', or all of it when it has
        // none, fills the user slot.
        if(strUsrGrp.equals("") || strUsrGrp.charAt(0)==';')
        {
          vct.add("");
        }
        else
        {
          String strtmp=strUsrGrp.indexOf(";")==-1 ? strUsrGrp : strUsrGrp.substring(0,strUsrGrp.indexOf(";"));
          vct.add(strtmp);
        }
        vct.add(Utils.nullToSpace(resultset.getString(9)));    //用户活动方案
        
        // This mirrors the step above at the other end: the text after the last ';' fills the
        // group slot, unless the value ends with ';' or has no ';'.
        if(strUsrGrp.indexOf(";")==-1 || strUsrGrp.charAt(strUsrGrp.length()-1)==';')
        {
          vct.add("");
        }
        else
        {
          String strtmp=strUsrGrp.substring(strUsrGrp.lastIndexOf(";")+1);
          vct.add(strtmp);
        }
        vct.add(Utils.nullToSpace(resultset.getString(11)));   //用户组活动方案
        
        vct.add(Utils.nullToSpace(resultset.getString(12)));
        vct.add(Utils.nullToSpace(resultset.getString(13)));
        vct.add(Utils.nullToSpace(resultset.getString(14)));
        vct.add(Utils.nullToSpace(resultset.getString(15)));
        vct.add(Utils.nullToSpace(resultset.getString(16)));
        vct.add(Utils.nullToSpace(resultset.getString(17)));
        vct.add(Utils.nullToSpace(resultset.getString(18)));
        vct.add(Utils.nullToSpace(resultset.getString(19)));
        vct.add(Utils.nullToSpace(resultset.getString(20)));
        vct.add(Utils.nullToSpace(resultset.getString(21)));
        
      }
      cs.close();
      
      return vct;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllTch",ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllTch", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
    
  }
  
  /** 获取所有用户(U)或所有用户组(G),每项依次放入编号、名称、是否在mark(逗号分隔)中选中(Y/N) */
  public Collection getAllGrpOrAllUsrHasChk(String tenantID,String UsrOrGrp,String mark)
  {
    // Three entries per user or group: id, name, and "Y" or "N". Only "U" lists ts_usr; any other
    // UsrOrGrp, null included, lists ts_grp.
    Vector vct=new Vector();
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      String sql = "select c_grpnum,c_grpnam from ts_grp order by c_grpnum asc";
      if("U".equals(UsrOrGrp))
      sql = "select c_id,c_nam from ts_usr order by c_id asc";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      ResultSet resultset = cs.executeQuery();
      // Spaces are removed from mark and it is wrapped in commas, so an id matches only as a whole
      // item. Mark "a, b" becomes ",a,b,", which marks id "b" but not "ab".
      String strMark = "," + Utils.nullToSpace(mark).replace(" ", "") + ",";
      while (resultset.next())
      {
        vct.add(Utils.nullToSpace(resultset.getString(1)));
        vct.add(Utils.nullToSpace(resultset.getString(2)));
        vct.add(strMark.indexOf("," + Utils.nullToSpace(resultset.getString(1)).trim() + ",") != -1 ? "Y" : "N");
      }
      cs.close();
      
      return vct;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllGrpOrAllUsrHasChk",ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllGrpOrAllUsrHasChk", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  /** 获取流程模板文件的相对路径 */
  public String redOneModFil(String tenantID,String flwnum)
  {
    // The model path comes from the folder's main row, the row whose trimmed c_flparwtchnum is
    // empty; if several qualify, the last in c_sernum order wins. A null c_flparwtchnum makes trim
    // throw, and that is logged and rethrown.
    String c_reldir = "";
    String c_flwnum = "";
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      String sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,flwnum);
      ResultSet rs = cs.executeQuery();
      while (rs.next())
      {
        //主流程节点记录文件目录
        if(rs.getString("c_flparwtchnum").trim().equals(""))
        {
          c_reldir = rs.getString("c_reldir");
          c_flwnum = rs.getString("c_flwnum");
        }
      }
      cs.close();
      
      // A folder made by addOneDir has a null c_reldir until savOneModFil runs, so reading a model
      // that was never saved fails here.
      if(c_reldir == null || c_reldir.equals(""))
      throw new EJBException("流程文件位置有误:"+c_reldir);
      // For example, c_reldir "/0002/0006/" and number 00020006 give "/0002/0006/00020006.tab",
      // relative to the WRKFLWFILSYSDFTPTH base.
      c_reldir = c_reldir + c_flwnum + ".tab";
      
      return c_reldir;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","redOneModFil", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","redOneModFil", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  /** 保存流程模板文件 */
  public void savOneModFil(String tenantID,String flwnum,String moddata)
  {
    // Stores a model. The relative directory built from flwnum goes into the main row's c_reldir,
    // then moddata is written to <base><reldir><flwnum>.tab. The path check comes before the
    // update, so a refused number leaves the row untouched. The row is updated before the file is
    // written.
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      optSesEJB = new OptSesEJBBean();
      optSesEJB.setService(tenantID,strCommonIP,strCommonUser);
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      String sql="";
      sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
      PreparedStatement cs1 = connectionCommon.prepareStatement(sql);
      cs1.setString(1,flwnum);
      ResultSet rs = cs1.executeQuery();
      rs.close();
      cs1.close();
      
      sql="update ts_wrkflwtch set c_reldir = ? where c_flwnum = ? and c_flparwtchnum = ''";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      
      //流程编号每4位一级目录
      String str_newreldir = "";
      // One level per four characters plus a trailing slash, so 00020006 gives "/0002/0006/". This
      // is the exact value redOneModFil later puts in front of the file name.
      for(int i=0;i<flwnum.trim().length()/4;i++)
      str_newreldir = str_newreldir + "/" + flwnum.substring(i*4,i*4+4);
      str_newreldir = str_newreldir + "/";
      
      String str_basePath = optSesEJB.getOptVal(tenantID,"WRKFLWFILSYSDFTPTH");
      String str_fileName = str_basePath + str_newreldir + flwnum + ".tab";
      File file = new File(str_fileName);
      if(!isInsideDir(new File(str_basePath + "/"), file))
      throw new EJBException("流程文件位置有误:"+str_newreldir);
      
      cs.setString(1,str_newreldir);
      cs.setString(2,flwnum);
      cs.executeUpdate();
      cs.close();
      
      // The numbered directory levels are made under the base path when they do not exist yet.
      file.getParentFile().mkdirs();
      file.createNewFile();
      
      // false opens the file for overwriting, so earlier content is replaced rather than appended.
      // The text is encoded as GBK.
      OutputStreamWriter myWriter = new OutputStreamWriter(new FileOutputStream(str_fileName,false),"GBK"); //改写文件
      myWriter.write(moddata);
      myWriter.flush();
      myWriter.close();
      
      return;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savOneModFil", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID , connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savOneModFil", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  /** 分页获取流程模板列表,最后一项为总记录数 */
  public Collection getFlwModFilLst(String tenantID,int pageCount,int pageIndex)
  {
    // Lists saved models: main rows with a non-empty c_reldir, newest c_flwcreday first. Each
    // listed row adds eight entries (columns 1, 2, 3 and 16 to 20), and the total row count is
    // appended as the last entry.
    Vector vct=new Vector();
    Connection connectionCommon = null;
    String sql="";
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flparwtchnum = '' and c_reldir <> '' order by c_flwcreday desc";
      Statement cs = connectionCommon.createStatement();
      ResultSet resultset = cs.executeQuery(sql);
      int index = 0;
      while (resultset.next())
      {
        // pageIndex is 1-based: pageCount 10 and pageIndex 2 keep rows 10 to 19. Every row is
        // still walked so that index ends as the total. With 25 rows the Vector holds 80 entries
        // plus "25".
        if(index >= pageCount*(pageIndex-1) && index < pageCount*pageIndex)
        {
          //根据索引值进行指向,添加该条记录
          vct.add(Utils.nullToSpace(resultset.getString(1)));
          vct.add(Utils.nullToSpace(resultset.getString(2)));
          vct.add(Utils.nullToSpace(resultset.getString(3)));
          vct.add(Utils.nullToSpace(resultset.getString(16)));
          vct.add(Utils.nullToSpace(resultset.getString(17)));
          vct.add(Utils.nullToSpace(resultset.getString(18)));
          vct.add(Utils.nullToSpace(resultset.getString(19)));
          vct.add(Utils.nullToSpace(resultset.getString(20)));
        }
        index++;
      }
      
      resultset.close();
      cs.close();
      vct.add(String.valueOf(index));
      
      return vct;
    }
    catch(Exception ex)
    {
      System.out.println("error in WeltaNexBean-->getFlwModFilLst,sql:"+sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getFlwModFilLst", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getFlwModFilLst", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  /** 获取所有工作流文件夹,每个文件夹依次放入流程编号、名称 */
  public Collection getAllDir(String tenantID,String usrid)
  {
    // Two entries per folder main row, number then name. Sorting c_flwnum as text puts each parent
    // directly before its children, as in 0002, 00020001, 000200010001, 00020002, 0003, the order
    // of a depth-first walk of the folder tree.
    Vector vct=new Vector();
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      String sql = "select c_flwnum,c_flwnam from ts_wrkflwtch where c_flparwtchnum = '' order by c_flwnum asc";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      ResultSet resultset = cs.executeQuery();
      while (resultset.next())
      {
        vct.add(Utils.nullToSpace(resultset.getString(1)));
        vct.add(Utils.nullToSpace(resultset.getString(2)));
      }
      cs.close();
      
      return vct;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllDir",ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllDir", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  
  /** 保存流程节点*/
  public Boolean savAllWrkFlwTch(String tenantID,String usrid,String c_flwnum,Vector vct)
  {
    // Replaces a folder's nodes from a flat Vector of 11-entry blocks. The first block updates the
    // main row: entry 0 node number, 3 node name, 4 message, 5 users, 6 c_usractpla, 7 groups, 8
    // c_grpactpla, 9 c_flwoprflddes, 10 c_flwnot. Each later block inserts one node with the same
    // layout, plus entry 1 as parent node and entry 2 as flow name. Returns null on success.
    Connection connectionCommon = null;
    String sql = "";
    // Held for the whole transaction, so no other holder of sernumLock can read the per-insert
    // maximum below in between.
    sernumLock.lock();
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      // The delete, the update and the inserts are one transaction, so a failure leaves the old
      // nodes in place.
      connectionCommon.setAutoCommit(false);
      
      //先删除原节点再添加
      sql = "delete from ts_wrkflwtch where c_flwnum = ? and c_flparwtchnum <> ''";
      // Only node rows are deleted. The main row, which has an empty c_flparwtchnum, stays and is
      // updated next.
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_flwnum);
      cs.executeUpdate();
      cs.close();
      
      int index = 0;
      
      //首先处理主流程节点
      sql = "update ts_wrkflwtch set c_flwtchnum = ?, c_flwtchnam = ?, c_flwtchmsg = ?, c_flwtchusr = ?, c_usractpla = ?, c_flwtchgrp = ?, c_grpactpla = ?, c_flwoprflddes = ?,c_flwnot = ? where c_flwnum = ? and c_flparwtchnum = ''";
      cs = connectionCommon.prepareStatement(sql);
      // makStr turns the user list and the group list into "users;members;groups", the form that
      // creUsrSta, getAllTch and getCurBnsPrp read later.
      String strUsr = makStr(tenantID, vct.get(5).toString().trim(), vct.get(7).toString().trim());//赋值(";USR1;USR2;USR3;")
      
      cs.setString(1,vct.get(0).toString().trim());
      cs.setString(2,vct.get(3).toString().trim());
      cs.setString(3,vct.get(4).toString().trim());
      cs.setString(4,strUsr);
      cs.setString(5,vct.get(6).toString().trim());
      // The main row's c_flwtchgrp is cleared; the group names live on inside c_flwtchusr after
      // the last ';'.
      cs.setString(6,"");
      cs.setString(7,vct.get(8).toString().trim());
      cs.setString(8,vct.get(9).toString().trim());
      cs.setString(9,vct.get(10).toString().trim());
      cs.setString(10,c_flwnum);
      cs.execute();
      cs.close();
      
      // Skips the main row's block. A Vector shorter than 11 entries has already thrown during the
      // update above.
      index += 11;
      while(index < vct.size())
      {
        // The maximum is read again before each insert on the same connection, so nodes inserted
        // earlier in this loop count. A maximum of 00000120 gives the first new node 00000121 and
        // the next 00000122.
        sql = "select max(c_sernum) as c_sernum from ts_wrkflwtch";
        cs = connectionCommon.prepareStatement(sql);
        ResultSet rs = cs.executeQuery();
        long lng_sernum = 0;
        while(rs.next())
        lng_sernum = Integer.parseInt(rs.getString("c_sernum").trim());
        cs.close();
        
        String str_sernum = "";
        lng_sernum++;
        if(lng_sernum < 10)
        str_sernum = "0000000" + lng_sernum;
        else if(lng_sernum < 100)
        str_sernum = "000000" + lng_sernum;
        else if(lng_sernum < 1000)
        str_sernum = "00000" + lng_sernum;
        else if(lng_sernum < 10000)
        str_sernum = "0000" + lng_sernum;
        else if(lng_sernum < 100000)
        str_sernum = "000" + lng_sernum;
        else if(lng_sernum < 1000000)
        str_sernum = "00" + lng_sernum;
        else if(lng_sernum < 10000000)
        str_sernum = "0" + lng_sernum;
        else if(lng_sernum < 100000000)
        str_sernum = lng_sernum + "";
        
        sql = "insert into ts_wrkflwtch(c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        cs = connectionCommon.prepareStatement(sql);
        Timestamp senTim = new Timestamp(new Date().getTime());
        senTim.setNanos(0);
        
        String str_flwnam = vct.get(index+2).toString();
        String str_flwtchnum = vct.get(index).toString();
        String str_flwtchnam = vct.get(index+3).toString();
        String str_flparwtchnum = vct.get(index+1).toString();
        String str_flwtchmsg = vct.get(index+4).toString();
        String str_usractpla = vct.get(index+6).toString();
        String str_flwtchgrp = vct.get(index+7).toString();
        String str_grpactpla = vct.get(index+8).toString();
        String str_flwoprflddes = vct.get(index+9).toString();
        String str_flwnot = vct.get(index+10).toString();
        // Like the main row, each node's c_flwtchusr carries the expanded group members between
        // its two ';'.
        String strUsrSub = makStr(tenantID, vct.get(index+5).toString().trim(), vct.get(index+7).toString().trim());//赋值(";USR1;USR2;USR3;")
        
        cs.setString(1,str_sernum);
        cs.setString(2,c_flwnum);
        cs.setString(3,str_flwnam);
        cs.setString(4,str_flwtchnum);
        cs.setString(5,str_flwtchnam);
        cs.setString(6,str_flparwtchnum);
        // An empty message, c_usractpla or c_grpactpla is stored as NULL rather than empty text.
        if(str_flwtchmsg != null && !str_flwtchmsg.equals(""))
        cs.setString(7,str_flwtchmsg);
        else
        cs.setString(7,null);
        cs.setString(8,strUsrSub);   //子结点用户
        if(str_usractpla != null && !str_usractpla.equals(""))
        cs.setString(9,str_usractpla);
        else
        cs.setString(9,null);
        // A node's c_flwtchgrp is "" when groups were given and NULL otherwise; the group names
        // themselves are kept only in c_flwtchusr.
        if(str_flwtchgrp != null && !str_flwtchgrp.equals(""))
        cs.setString(10,"");
        else
        cs.setString(10,null);   //子结点用户组赋空
        if(str_grpactpla != null && !str_grpactpla.equals(""))
        cs.setString(11,str_grpactpla);
        else
        cs.setString(11,null);
        cs.setString(12,null);
        cs.setString(13,null);
        cs.setString(14,null);
        cs.setString(15,null);
        cs.setString(16,str_flwoprflddes);
        cs.setByte(17,(byte)0);
        cs.setString(18,null);
        cs.setTimestamp(19,senTim);
        cs.setString(20,usrid);
        cs.setString(21,str_flwnot);
        cs.executeUpdate();
        cs.close();
        index = index + 11;
      }
      
      // Nothing is visible to other connections until this commit, and any failure above is rolled
      // back in the catch.
      connectionCommon.commit();
      return null;
    }
    catch(Exception ex)
    {
      System.out.println("error in WeltaNexBean-->savAllWrkFlwTch,sql:"+sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savAllWrkFlwTch", ex.getMessage());
      // A failed rollback is ignored, so the original error is the one rethrown.
      try{ if(connectionCommon != null) connectionCommon.rollback(); }catch(Exception e){}
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      sernumLock.unlock();
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savAllWrkFlwTch", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }


    /**
     * Builds "inUsr;members;inGrp", where members are the users of the given groups, separated by
     * commas. For inUsr "u1" and inGrp "g1,g2", with g1 holding a,b and g2 holding b,c, the result
     * is "u1;a,b,c;g1,g2". getUsrLst answers four entries per user, and the id is the first of
     * each four.
     */
    private String makStr(String tenantID, String inUsr, String inGrp) {
        try {
            if ((tenantID == null) || (tenantID.equals(""))) {
                tenantID = "DBA";
            }
            usrPrmSes = new UsrPrmSesEJBBean();
            usrPrmSes.setService(tenantID, strCommonIP, strCommonUser);
            String strgrpusr = "";
            // With a comma, the members of all groups are merged and a user in two groups is kept
            // once. A single group name, or an empty one, is looked up directly without that
            // check.
            if (inGrp.indexOf(",") != -1) {
                StringTokenizer stToken = new StringTokenizer(inGrp, ",");
                Vector vct = new Vector();
                while (stToken.hasMoreTokens()) {
                    Vector vctTmp = new Vector(usrPrmSes.getUsrLst(tenantID, stToken.nextToken().trim()));
                    for (int i = 0; i < vctTmp.size(); i += 4) {
                        int flag = 0;
                        for (int k = 0; k < vct.size(); k++) {
                            if (vctTmp.get(i).toString().trim().equals(vct.get(k).toString().trim())) {
                                flag = 1;
                                break;
                            }
                        }
                        if (flag == 0) {
                            vct.add(vctTmp.get(i).toString().trim());
                        }
                    }
                }
                for (int j = 0; j < vct.size(); j++) {
                    if (!strgrpusr.equals(""))
                        strgrpusr = strgrpusr + "," + vct.get(j).toString().trim();
                    else
                        strgrpusr = strgrpusr + vct.get(j).toString().trim();
                }
            } else {
                Vector vctTmp = new Vector(usrPrmSes.getUsrLst(tenantID, inGrp));
                for (int i = 0; i < vctTmp.size(); i += 4) {
                    if (!strgrpusr.equals(""))
                        strgrpusr = strgrpusr + "," + vctTmp.get(i).toString().trim();
                    else
                        strgrpusr = strgrpusr + vctTmp.get(i).toString().trim();
                }
            }
            // The group names go last, which is what getAllTch relies on when it takes the text
            // after the last ';' back out.
            return inUsr + ";" + strgrpusr + ";" + inGrp;
        }catch (Exception ex) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "makStr", ex.getMessage());
            throw new EJBException(ex.getMessage());
        }
    }

    /**
     * Starts a running item through a stored procedure. With a c_flwnum it calls sp_add2 with
     * direction "F". Without one it calls sp_add1 with the next user and "creator|message", the
     * form bnsFlwReaTimCtr later splits on '|'. dbURL is used as given, without the "DBA" default.
     */
    public void creOneCurBns(String dbURL,String c_freflwlbl,String c_nxtusrnum, String c_nxtmsg,String c_curbnsnam, String c_innnam, String c_flwdir, String c_flwnum,
                            String c_creman, String c_not) {
        Connection connectionCommon = null;
        try {
            connectionCommon = manager.getConnection("enter",dbURL);
            Timestamp senTim = new Timestamp(new Date().getTime());
            senTim.setNanos(0);
            int returnMax = 0;
            //有c_flwnum时调用sp_add2，否则调用sp_add1
            if ((c_flwnum != null) && (!c_flwnum.equals(""))) {
                CallableStatement cs = null;
                // The literal "execute dbo" form is chosen for ASE and the parameter form for ASA.
                // Any other type uses the literal form unless dbURL is empty; a null dbURL counts
                // as non-empty here.
                String str="0";
                if("ASE".equals(strDbname)){
                  str="1";
                }else if("ASA".equals(strDbname)){
                  str="0";
                }else if(!"".equals(dbURL)){
                  str="1";
                }else{
                  str="0";
                }
                // In the literal form each value has its single quotes doubled, and String.valueOf
                // turns a null argument into the text "null". The timestamp goes in as
                // Timestamp.toString text.
                if(str.equals("1")){
                  // 单引号转义后拼入SQL字面量
                  cs = connectionCommon.prepareCall("execute dbo.sp_add2 '"+String.valueOf(c_curbnsnam).replace("'", "''")+"','"+String.valueOf(c_flwnum).replace("'", "''")+"','F','N','N','','','','','','','','"+String.valueOf(c_freflwlbl).replace("'", "''")+"','','"+String.valueOf(c_innnam).replace("'", "''")+"','"+String.valueOf(c_creman).replace("'", "''")+"','"+senTim+"','"+String.valueOf(c_not).replace("'", "''")+"',"+returnMax);
                }else{
                  cs = connectionCommon.prepareCall("{call DBA.sp_add2(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                  cs.setString(1,c_curbnsnam);
                  cs.setString(2,c_flwnum);
                  cs.setString(3,"F");
                  cs.setString(4,"N");
                  cs.setString(5,"N");
                  cs.setString(6,"");
                  cs.setString(7,"");
                  cs.setString(8,"");
                  cs.setString(9,"");
                  cs.setString(10,"");
                  cs.setString(11,"");
                  cs.setString(12,"");
                  cs.setString(13,c_freflwlbl);
                  cs.setString(14,"");
                  cs.setString(15,c_innnam);
                  cs.setString(16,c_creman);
                  cs.setTimestamp(17,senTim);
                  cs.setString(18,c_not);
                  cs.setInt(19,returnMax);
                }
                // An update count of 0 is taken as failure. returnMax is only passed in, always as
                // 0.
                if (cs.executeUpdate() == 0)
                    throw new EJBException("创建流程失败");
                cs.close();
            }else {
                CallableStatement cs = null;
                String str="0";
                if("ASE".equals(strDbname)){
                  str="1";
                }else if("ASA".equals(strDbname)){
                  str="0";
                }else if(!"".equals(dbURL)){
                  str="1";
                }else{
                  str="0";
                }
                if(str.equals("1")){
                  // 单引号转义后拼入SQL字面量
                  cs = connectionCommon.prepareCall("execute dbo.sp_add1 '"+String.valueOf(c_curbnsnam).replace("'", "''")+"','','','','N','','','','','','','','','','','Y',"+"'"+String.valueOf(c_nxtusrnum).replace("'", "''")+"','','','"+String.valueOf(c_creman).replace("'", "''")+"|"+String.valueOf(c_nxtmsg).replace("'", "''")+"','','"+String.valueOf(c_innnam).replace("'", "''")+"','"+String.valueOf(c_creman).replace("'", "''")+"','"+senTim+"','"+String.valueOf(c_not).replace("'", "''")+"',"+returnMax);
                }else{
                  // The same 26 values as the literal form below, bound as parameters in the same
                  // order.
                  cs = connectionCommon.prepareCall("{call DBA.sp_add1(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                  cs.setString(1,c_curbnsnam);
                  cs.setString(2,"");
                  cs.setString(3,"");
                  cs.setString(4,"");
                  cs.setString(5,"N");
                  cs.setString(6,"");
                  cs.setString(7,"");
                  cs.setString(8,"");
                  cs.setString(9,"");
                  cs.setString(10,"");
                  cs.setString(11,"");
                  cs.setString(12,"");
                  cs.setString(13,"");
                  cs.setString(14,"");
                  cs.setString(15,"");
                  cs.setString(16,"Y");
                  cs.setString(17,c_nxtusrnum);
                  cs.setString(18,"");
                  cs.setString(19,"");
                  cs.setString(20,c_creman+"|"+c_nxtmsg);
                  cs.setString(21,"");
                  cs.setString(22,c_innnam);
                  cs.setString(23,c_creman);
                  cs.setTimestamp(24,senTim);
                  cs.setString(25,c_not);
                  cs.setInt(26,returnMax);
                }
                if (cs.executeUpdate() == 0)
                    throw new EJBException("创建流程失败");
                cs.close();
            }
        } catch (Exception ex) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "creOneCurBns", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (connectionCommon != null)
                    manager.freeConnection("enter" + dbURL, connectionCommon);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "creOneCurBns", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }


    /**
     * Counts the item's state rows for the flow by walking the result, and returns the count as
     * text, "0" when there are none.
     */
    public String getConfirmUsr(String tenantID,String c_curbnsnum, String c_flwnum) {
        Connection connectionCommon = null;
        String sql="";
        try {
            if ((tenantID == null) || (tenantID.equals(""))) {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter",tenantID);
            sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
            PreparedStatement csUser = connectionCommon.prepareStatement(sql);
            csUser.setString(1, c_curbnsnum);
            csUser.setString(2, c_flwnum);
            ResultSet resultsetUser = csUser.executeQuery();
            int count=0;
            while (resultsetUser.next()) {
                count++;
            }
            resultsetUser.close();
            csUser.close();
            return String.valueOf(count);
        } catch (Exception ex) {
           System.out.println("error in WeltaNexBean-->getConfirmUsr,sql:"+sql);
           log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getConfirmUsr", ex.getMessage());
           throw new EJBException(new Date() + ";03;内部错误;" + ex.getMessage());
        } finally {
            try {
                if (connectionCommon != null)
                    manager.freeConnection("enter" + tenantID, connectionCommon);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getConfirmUsr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }


	/**
	 * 用户提交业务物品到业务流程中的某一个节点上
	 * @param c_innnam
	 * @param c_flwnum
	 * @param c_flwctrvarandval 流程变量
	 */	
	public void usrCfmBnsOnTch(		
		String tenantID,
		String c_innnam,
		String c_flwnum,
		String c_flwctrvarandval,
		String c_usrnum,
		String c_nxtusrnum,
		String c_nxtmsg,
		String flwtchusr,
		String c_usractpla,
		String c_flwtchgrp,
		String c_grpactpla,
		String c_freflwlbl,
		String c_flwdir,
		String c_bnsBakRsn,
		String c_protra
	)
	{
		// Handles one user's action on the item whose document is c_innnam; when no item matches,
		// nothing happens. The c_freflwlbl argument "Y" selects free flow. Otherwise c_flwdir "F",
		// "B" or "S" chooses forward, backward or return to the system, judged against the item's
		// stored direction.
		Connection connectionCommon = null;
		PreparedStatement cs = null;
		ResultSet resultset = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "select "
			+ "c_curbnsnum,"
			+ "c_curbnsnam,"
			+ "c_flwnum,"
			+ "c_flwnam,"
			+ "c_flwdir,"
			+ "c_promrkfwd,"
			+ "c_promrkbck,"
			+ "c_flwtchnum,"
			+ "c_flparwtchnum,"
			+ "c_maibnsnum,"
			+ "c_flwnummai,"
			+ "c_nesstrtch,"
			+ "c_nesendtch,"
			+ "c_synmrk,"
			+ "c_nesendmrk,"
			+ "c_flwctrvarandval,"
			+ "c_freflwlbl,"
			+ "c_nxtusrnum,"			
			+ "c_flwtchusr,"
			+ "c_usractpla,"
			+ "c_flwtchgrp,"
			+ "c_grpactpla,"
			+ "c_innnam,"
			+ "c_creman,"
			+ "c_creday,"
			+ "c_not "
			+ "from ts_wrkflwcurbns "
			+ "where c_innnam = ? ";
			cs = connectionCommon.prepareStatement(sql);
			cs.setString(1,c_innnam);

			resultset = cs.executeQuery();
			// Only the first matching item is handled, and its row stays open in resultset until
			// the finally.
			if (resultset.next()){
				/*
				 * 若该节点是自由流程节点则单独处理，不参与流程循环的
				 */
				if (c_freflwlbl.equals("Y")){
					String str_nxtusrnum = resultset.getString("c_nxtusrnum");
					String str_curbnsnum = resultset.getString("c_curbnsnum");
					String str_cnesendtch = resultset.getString("c_nesendtch");
					// Free flow acts only for the user the item names as c_nxtusrnum; anyone else
					// changes nothing.
					if (c_usrnum.equals(str_nxtusrnum))
					{
						// With no further user given, the item ends and its rows are archived.
						// Otherwise a free-flow state row is made for the next user, and
						// c_flwtchgrp becomes "sender|message", which bnsFlwReaTimCtr splits on
						// '|' to send the notice.
						if (c_nxtusrnum.equals("")){//没有指定自由流程下一责任人信息-->提交物品流程
							rcmCurBns(tenantID,str_curbnsnum,resultset.getString("c_flwnum"),str_cnesendtch);
							rcmCurBnsSta(tenantID,str_curbnsnum,resultset.getString("c_flwnum"));
							rcmCurBnsMsg(tenantID,str_curbnsnum,resultset.getString("c_flwnum"));
						}else {//指定了自由流程下一责任人信息-->作为流程继续执行
							/******* 准备自由流程节点消息处理 *********/
							creUsrSta(tenantID,
									str_curbnsnum,
									"",
									"",
									c_nxtusrnum,
									"",
									"",
									"",
									"",
									"Y");

							sql = "update ts_wrkflwcurbns set c_nxtusrnum = ?, c_flwtchgrp = ? where c_innnam = ?";
							PreparedStatement cs1 = connectionCommon.prepareStatement(sql);
							cs1.setString(1,c_nxtusrnum);
							cs1.setString(2,c_usrnum+"|"+c_nxtmsg);
							cs1.setString(3,c_innnam);
							cs1.executeUpdate();
							cs1.close();							
						}//if (c_nxtusrnum.equals(""))
					}
				}else if ("F".equals(c_flwdir)){
					// Forward on a forward item. setUsrSta with "0" marks this user's forward flag
					// and, for an "S" row, every row of the same kind. checkBnsContinue then says
					// whether the whole node is done. If not, nothing more happens until the
					// others act.
					if ("F".equals(resultset.getString("c_flwdir"))){//正向正常流转
						setUsrSta(tenantID,
								resultset.getString("c_curbnsnum"),
								resultset.getString("c_flwnum"),
								resultset.getString("c_flwtchnum"),
								c_usrnum,
								"F",
								"F",
								c_bnsBakRsn,
								c_protra,
								"0"
								);

						if (
							checkBnsContinue(tenantID,
								resultset.getString("c_curbnsnum"),
								resultset.getString("c_flwnum"),
								resultset.getString("c_flwtchnum"),
								"F"
							)	
						)
						{
							/*
							 * 流程结束了,再一次通知枢纽
							 */
							String strFlwtchnum = getMaxFlwtchnum(tenantID,resultset.getString("c_flwnum").trim());
							// The node of the last row in c_sernum order counts as the last node,
							// and reaching it ends the item. Both sides are trimmed before
							// comparing.
							if (strFlwtchnum.trim().equals(resultset.getString("c_flwtchnum").trim())){
								rcmCurBns(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_nesendtch"));
								rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
								rcmCurBnsMsg(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));

								/*
								 * 线程结束了通知相关人已处理好该业务物品
								 */
									String strMsg = "";
									sql = "select * from ts_usr where c_id = ?";
									PreparedStatement csUser = connectionCommon.prepareStatement(sql);
									csUser.setString(1,c_usrnum);
									ResultSet resultsetUser = csUser.executeQuery();
									resultsetUser.close();
									csUser.close();
									strMsg = "“"+resultset.getString("c_curbnsnam")+"”"+ " 已处理完毕";
								sql = "select "
								+ "c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,"
								+ "c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,"
								+ "c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
								+ "c_flwcreday,c_flwcreman,c_flwnot "
								+ "from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
								PreparedStatement csmt = connectionCommon.prepareStatement(sql);
								csmt.setString(1,resultset.getString("c_flwnum").trim());
								ResultSet rset = csmt.executeQuery();
								// Each node's user list is the part of c_flwtchusr before the
								// first ';', split on ','. A user named in several nodes gets one
								// message per node.
								while (rset.next()){
									String c_flwtchusr = rset.getString("c_flwtchusr");
									if (c_flwtchusr.indexOf(";")!=-1){
										c_flwtchusr = c_flwtchusr.substring(0,c_flwtchusr.indexOf(";"));
									}									
									StringTokenizer st = new StringTokenizer(c_flwtchusr,",");
									while(st.hasMoreTokens()){
										String strCur = st.nextToken();
										if (!strCur.trim().equals("")){
											sndMsg(tenantID,c_usrnum,strCur,strMsg,resultset.getString("c_flwnum"),resultset.getString("c_curbnsnum"),c_innnam);		
										}
									}//while(st.hasMoreTokens())
								}
								rset.close();
								csmt.close();
								
								/*
								 * 流程结束了,向拟稿人发一条消息,通知业务物品处理完毕
								 */
								sndMsg(tenantID,c_usrnum,resultset.getString("c_creman"),strMsg,resultset.getString("c_flwnum"),resultset.getString("c_curbnsnum"),c_innnam);	
								// The early return still runs the finally, which closes the item
								// row and frees the connection.
								return;
							} // if (resultset.getString("c_flwtchnum").equals(strFlwtchnum))
							// The current node's state rows are archived before bnsCtnExc makes
							// the next node's rows. In the other order the new rows would be
							// archived too, because both share the item and the flow.
							rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
							// bnsCtnExc returns the next node's raw c_flwtchusr, such as
							// "u1;a,b;g1", which goes into the creator's message as it is. The
							// sender "System" makes sndMsg send it without workflow links.
							String strNextUsr = bnsCtnExc(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_flwtchnum"),"F");
							
							/*
							 * 向拟稿人发一条消息,告知业务物品已向下传递
							 */
							String strMsg = "“"+resultset.getString("c_curbnsnam")+"” 已经被提交至 "+strNextUsr; 
							sndMsg(tenantID,"System",resultset.getString("c_creman"),strMsg,resultset.getString("c_flwnum"),resultset.getString("c_curbnsnum"),c_innnam);
						} //if (checkBnsContinue(...))
					}else {	//正向确认,而当前方向不是正向
						// Forward on an item that is going backward. The user's own forward flag
						// is set first, then the node is checked with direction "F".
						updateWrkflwcurstaSelf_Fwd(tenantID,
							resultset.getString("c_curbnsnum"),
							resultset.getString("c_flwnum"),
							resultset.getString("c_flwtchnum"),
							c_usrnum
						);

							if (
								!checkBnsContinue(tenantID,
									resultset.getString("c_curbnsnum"),
									resultset.getString("c_flwnum"),
									resultset.getString("c_flwtchnum"),
									"F"
								)
							)
							{
								// The node is not complete yet, so the item is turned forward and
								// each other user at the node is told who confirmed it. The method
								// returns without moving on.
								setcurbnsDir(tenantID,
										resultset.getString("c_curbnsnum"),
										"F"
								);
								sql = "select "
								+ "c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,"
								+ "c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim "
								+ "from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
								PreparedStatement csUser = connectionCommon.prepareStatement(sql);
								csUser.setString(1,resultset.getString("c_curbnsnum"));
								csUser.setString(2,resultset.getString("c_flwnum"));
								ResultSet resultsetUser = csUser.executeQuery();
								while (resultsetUser.next()){
									if (!resultsetUser.getString("c_curusr").trim().equals(c_usrnum)){
										String strMsg = "";
										String strUsrTo = "";
										String strUsrFrom = "";
										
										// A display name falls back to the raw id when ts_usr has
										// no row for it.
										sql = "select * from ts_usr where c_id = ?";
										PreparedStatement csIn = connectionCommon.prepareStatement(sql);
										csIn.setString(1,c_usrnum);
										ResultSet resultsetIn = csIn.executeQuery();
										if (resultsetIn.next()){
											strUsrTo = resultsetIn.getString("c_nam");
										}else {
											strUsrTo = c_usrnum;
										}
										resultsetIn.close();
										csIn.close();									

										csIn = connectionCommon.prepareStatement(sql);
										csIn.setString(1,resultset.getString("c_creman"));
										resultsetIn = csIn.executeQuery();
										if (resultsetIn.next()){
											strUsrFrom = resultsetIn.getString("c_nam");
										}else {
											strUsrFrom = resultset.getString("c_creman");
										}
										resultsetIn.close();
										csIn.close();									
										
										strMsg = strUsrFrom+"的 “"+resultset.getString("c_curbnsnam")+"”"+ " 被 "+strUsrTo+" 确认通过";
										sndMsg(tenantID,
												c_usrnum,
												resultsetUser.getString("c_curusr").trim(),
												strMsg,
												resultset.getString("c_flwnum"),
												resultset.getString("c_curbnsnum"),
												c_innnam
										);									
									}
								}
								resultsetUser.close();
								csUser.close();
								return;
							}//if (!checkBnsContinue(...))
						// The node is complete. "1" resets every row of the node before marking
						// this user again; then the node's rows are archived and the item moves
						// forward.
						setUsrSta(tenantID,
								resultset.getString("c_curbnsnum"),
								resultset.getString("c_flwnum"),
								resultset.getString("c_flwtchnum"),
								c_usrnum,
								"N",
								"F",
								c_bnsBakRsn,
								c_protra,
								"1"
						);
						rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
						bnsCtnExc(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_flwtchnum"),"F");
					}
				}else if ("B".equals(c_flwdir)){//反向处理 -->会依据向上的路径进行
					// Backward on a backward item. The user's back flag is set, and only a
					// complete node goes on.
					if ("B".equals(resultset.getString("c_flwdir"))){//原来已是反向处理
						updateWrkflwcurstaSelf_Bck(tenantID,
							resultset.getString("c_curbnsnum"),
							resultset.getString("c_flwnum"),
							resultset.getString("c_flwtchnum"),
							c_usrnum
						);
						if (
								checkBnsContinue(tenantID,
									resultset.getString("c_curbnsnum"),
									resultset.getString("c_flwnum"),
									resultset.getString("c_flwtchnum"),
									"B"
								)	
							)
						{
								//set the status
								setUsrSta(tenantID,
									resultset.getString("c_curbnsnum"),
									resultset.getString("c_flwnum"),
									resultset.getString("c_flwtchnum"),
									c_usrnum,
									"N",
									"B",
									c_bnsBakRsn,
									c_protra,
									"0"
								);

								// The first row in c_sernum order is taken as the first node; for
								// a folder built through addOneDir that is its main row. Stepping
								// back from it ends the item and tells the creator the reason.
								String strFirstFlw = getMinFlwtchnum(tenantID,resultset.getString("c_flwnum").trim());
								if (strFirstFlw=="")
									throw new EJBException("该流程定义有错误："+resultset.getString("c_flwnum"));

								// As in the forward path, both sides are trimmed, so a padded
								// c_flwtchnum still matches the first node.
								if (strFirstFlw.trim().equals(resultset.getString("c_flwtchnum").trim()))
								{
									rcmCurBns(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_nesendtch"));
									rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
									rcmCurBnsMsg(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));

									/*
									 * 已退回到第一个节点,通知拟稿人该业务物品被退回
									 */
									String strMsg = "";
									String strUsrResult = "";
									sql = "select * from ts_usr where c_id = ?";
									PreparedStatement csUser = connectionCommon.prepareStatement(sql);
									csUser.setString(1,c_usrnum);
									ResultSet resultsetUser = csUser.executeQuery();
									if (resultsetUser.next()){
										strUsrResult = resultsetUser.getString("c_nam");
									}else{
										strUsrResult = c_usrnum;
									}
									resultsetUser.close();
									csUser.close();
									strMsg = "“"+resultset.getString("c_curbnsnam")+"”"+" 被 "+strUsrResult+" 退回，退回理由："+c_bnsBakRsn;
									sndMsg(tenantID,
										c_usrnum,
										resultset.getString("c_creman"),
										strMsg,
										resultset.getString("c_flwnum"),
										resultset.getString("c_curbnsnum"),
										c_innnam
									);								
								}else {
									// Any other node: the node's rows are archived, then bnsCtnExc
									// with "B" makes the rows for the previous node.
									rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
									bnsCtnExc(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_flwtchnum"),"B");
								}//if (strFirstFlw.equals(resultset.getString("c_flwtchnum")))
						}//if (checkBnsContinue(...))
					}else { //正向流转过程中遇到了需要反向的要求
						// A backward request on a forward item. This works like the confirming
						// case above but with direction "B", and the other users are told the
						// reason.
						updateWrkflwcurstaSelf_Bck(tenantID,
							resultset.getString("c_curbnsnum"),
							resultset.getString("c_flwnum"),
							resultset.getString("c_flwtchnum"),
							c_usrnum
						);

							if (
								!checkBnsContinue(tenantID,
									resultset.getString("c_curbnsnum"),
									resultset.getString("c_flwnum"),
									resultset.getString("c_flwtchnum"),
									"B"
								)
							)
							{
								setcurbnsDir(tenantID,
										resultset.getString("c_curbnsnum"),
										"B"
								);
								sql = "select "
								+ "c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,"
								+ "c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim "
								+ "from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
								PreparedStatement csUser = connectionCommon.prepareStatement(sql);
								csUser.setString(1,resultset.getString("c_curbnsnum"));
								csUser.setString(2,resultset.getString("c_flwnum"));
								ResultSet resultsetUser = csUser.executeQuery();
								while (resultsetUser.next()){									
									if (!resultsetUser.getString("c_curusr").trim().equals(c_usrnum)){
										String strMsg = "";
										String strUsrTo = "";
										String strUsrFrom = "";
										
										sql = "select * from ts_usr where c_id = ?";
										PreparedStatement csIn = connectionCommon.prepareStatement(sql);
										csIn.setString(1,c_usrnum);
										ResultSet resultsetIn = csIn.executeQuery();
										if (resultsetIn.next()){
											strUsrTo = resultsetIn.getString("c_nam");
										}else {
											strUsrTo = c_usrnum;
										}
										resultsetIn.close();
										csIn.close();									
										sql = "select * from ts_usr where c_id = ?";
										csIn = connectionCommon.prepareStatement(sql);
										csIn.setString(1,resultset.getString("c_creman"));
										resultsetIn = csIn.executeQuery();
										if (resultsetIn.next()){
											strUsrFrom = resultsetIn.getString("c_nam");
										}else {
											strUsrFrom = resultset.getString("c_creman");
										}
										resultsetIn.close();
										csIn.close();									
										
										strMsg = strUsrFrom+"的 “"+resultset.getString("c_curbnsnam")+"”"+ " 被 "+strUsrTo+" 退回，退回理由："+c_bnsBakRsn;
										sndMsg(tenantID,
												c_usrnum,
												resultsetUser.getString("c_curusr"),
												strMsg,
												resultset.getString("c_flwnum"),
												resultset.getString("c_curbnsnum"),
												c_innnam
										);									
									}
								}
								resultsetUser.close();
								csUser.close();
								return;
							}//if (!checkBnsContinue(...))
						// The node is complete. "1" resets its rows, then the first-node test
						// decides between ending the item and stepping back.
						setUsrSta(tenantID,
								resultset.getString("c_curbnsnum"),
								resultset.getString("c_flwnum"),
								resultset.getString("c_flwtchnum"),
								c_usrnum,
								"N",
								"B",
								c_bnsBakRsn,
								c_protra,
								"1"
						);
						
							String strFirstFlw = getMinFlwtchnum(tenantID,resultset.getString("c_flwnum").trim());
							if (strFirstFlw=="")
								throw new EJBException("该流程定义有错误："+resultset.getString("c_flwnum"));

							if (strFirstFlw.trim().equals(resultset.getString("c_flwtchnum").trim()))
							{
								rcmCurBns(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_nesendtch"));
								rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
								rcmCurBnsMsg(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));

								/*
								 * 已退回到第一个节点,通知拟稿人该业务物品被退回
								 */
								String strMsg = "";
								String strUsrResult = "";
								sql = "select * from ts_usr where c_id = ?";
								PreparedStatement csUser = connectionCommon.prepareStatement(sql);
								csUser.setString(1,c_usrnum);
								ResultSet resultsetUser = csUser.executeQuery();
								if (resultsetUser.next()){
									strUsrResult = resultsetUser.getString("c_nam");
								}else{
									strUsrResult = c_usrnum;
								}
								resultsetUser.close();
								csUser.close();
								strMsg = "“"+resultset.getString("c_curbnsnam")+"”"+" 被 "+strUsrResult+" 退回，退回理由："+c_bnsBakRsn;
								sndMsg(tenantID,
									c_usrnum,
									resultset.getString("c_creman"),
									strMsg,
									resultset.getString("c_flwnum"),
									resultset.getString("c_curbnsnum"),
									c_innnam
								);								
							}
							else
							{
								rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
								bnsCtnExc(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_flwtchnum"),"B");
							}//if (strFirstFlw.equals(resultset.getString("c_flwtchnum")))
					}//if ("B".equals(resultset.getString("c_flwdir"))
				}else if ("S".equals(c_flwdir)){//退回给系统
					// "S" ends the item at once, whatever the node state, and tells the creator
					// who returned it and why.
					rcmCurBns(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_nesendtch"));
					rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
					rcmCurBnsMsg(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
					/*
					 * 通知拟稿人该业务物品被退回
					 */
					String strMsg = "";
					String strUsrResult = "";
					sql = "select * from ts_usr where c_id = ?";
					PreparedStatement csUser = connectionCommon.prepareStatement(sql);
					csUser.setString(1,c_usrnum);
					ResultSet resultsetUser = csUser.executeQuery();
					if (resultsetUser.next()){
						strUsrResult = resultsetUser.getString("c_nam");
					}else{
						strUsrResult = c_usrnum;
					}
					resultsetUser.close();
					csUser.close();					
					strMsg = "“"+resultset.getString("c_curbnsnam")+"”"+" 被 "+strUsrResult+" 退回，退回理由："+c_bnsBakRsn;
					sndMsg(tenantID,
						c_usrnum,
						resultset.getString("c_creman"),
						strMsg,
						resultset.getString("c_flwnum"),
						resultset.getString("c_curbnsnum"),
						c_innnam
					);					
				}//if (c_freflwlbl.equals("Y"))...
			}//if (resultset.next())
		
		}catch (Exception ex){
			System.out.println("error in WeltaNexBean-->usrCfmBnsOnTch,sql:"+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "usrCfmBnsOnTch", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (resultset != null) resultset.close();
				if (cs != null) cs.close();	
				if (connectionCommon!=null) manager.freeConnection("enter"+tenantID, connectionCommon);		
			}catch(Exception e){
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "usrCfmBnsOnTch", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}		
	}


    //根据传入的流程编号取最大得流程环节编号
    private String getMaxFlwtchnum(String tenantID, String inFlwnum)
    {
        // Walks every row of the flow in c_sernum order and keeps the last c_flwtchnum. "Largest"
        // therefore means last inserted, not numerically greatest. Returns "" when the flow has no
        // rows.
        Connection     connectionCommon = null;
	    String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            String strReturn = "";
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg," +
                        "c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt," +
                        "c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot " +
                        "from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";

            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,inFlwnum);
            ResultSet resultset = cs.executeQuery();
            while(resultset.next())
            {
                strReturn = resultset.getString("c_flwtchnum");
                //当遍历完所有记录得时候，会自动将最大环节编号（也就是最后一个环节编号）返回
            }
            resultset.close();
            cs.close();
            return strReturn;
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error WeltaNexBean-->getMaxFlwtchnum,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of getMaxFlwtchnum

    //根据传入的流程编号取最小得流程环节编号
    private String getMinFlwtchnum(String tenantID, String inFlwnum)
    {
        // Keeps only the first row's c_flwtchnum in c_sernum order; returns "" when the flow has
        // no rows.
        Connection     connectionCommon = null;
	    String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            String strReturn = "";
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg," +
                        "c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt," +
                        "c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot " +
                        "from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";

            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,inFlwnum);
            ResultSet resultset = cs.executeQuery();
            if(resultset.next())
            {
                strReturn = resultset.getString("c_flwtchnum");
                //要得到最小环节编号，直接获取第一条记录就可以
            }
            resultset.close();
            cs.close();
            return strReturn;
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error WeltaNexBean-->getMaxFlwtchnum,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of getMinFlwtchnum

    //恢复当前业务关联文档的状态，调用存储过程sp_rcm，必要时进行流程回排
    private void rcmCurBns(String tenantID,String c_curbnsnum,String c_flwnum,String nesendtch)
    {
        // Ends an item's link to its document and runs sp_rcm for it. The document in tbi_docInf
        // gets c_fig 'N' through a separate "usr" connection, sp_rcm is called, and a non-empty
        // nesendtch is replayed to excModBtwWrkFlw. The row lookup needs both the item number and
        // the flow number; bnsFlwReaTimCtr passes "" as the flow.
        Connection     connectionCommon = null;
        DBManipulation1 dbManipulation = null;
   	    String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            dbManipulation = new DBManipulation1("usr",tenantID);
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            PreparedStatement cs3 = null;
            ResultSet rs = null;

            sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum," +
                    "c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk," +
                    "c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla," +
                    "c_innnam,c_creman,c_creday,c_not "+
                    "from ts_wrkflwcurbns where c_curbnsnum = ? and c_flwnum = ?";

            cs3 = connectionCommon.prepareStatement(sql);
            cs3.setString(1,c_curbnsnum);
            cs3.setString(2,c_flwnum);
            rs = cs3.executeQuery();
            if(rs.next())
            {
                // If c_innnam is null, trim() throws. That exception is logged and rethrown, and
                // neither sp_rcm nor the replay runs.
                String innnam = rs.getString("c_innnam").trim();
                //修改文档状态，文档与流程脱离关系
                String sqlStr = "update tbi_docInf set c_fig='N' where c_innnam='"+innnam.replace("'", "''")+"'";
                dbManipulation.execUpdate(sqlStr);
            }
            rs.close();
            cs3.close();

            // Literal form for ASE, parameter form for ASA. For any other type the tenant decides:
            // "DBA" gets the literal dbo form and other tenants the DBA call form. tenantID is
            // never empty at this point, so the first test of that branch holds.
            CallableStatement cs2 = null;
            //根据数据库类型调用存储过程sp_rcm
            if("ASE".equals(strDbname))
            {
                // In the literal form a null item number becomes the quoted text null.
                cs2 = connectionCommon.prepareCall("execute dbo.sp_rcm '"+(c_curbnsnum == null ? null : c_curbnsnum.replace("'", "''"))+"'");
            }
            else if ("ASA".equals(strDbname))
            {
                cs2 = connectionCommon.prepareCall("{call DBA.sp_rcm(?)}");
                cs2.setString(1,c_curbnsnum);
            }
            else if(!"".equals(tenantID) && tenantID.equals("DBA"))
            {
                cs2 = connectionCommon.prepareCall("execute dbo.sp_rcm '"+(c_curbnsnum == null ? null : c_curbnsnum.replace("'", "''"))+"'");
            }
            else
            {
                cs2 = connectionCommon.prepareCall("{call DBA.sp_rcm(?)}");
                cs2.setString(1,c_curbnsnum);
            }
            cs2.executeUpdate();
            cs2.close();
            // nesendtch is a ";"-separated list, and fields 0 to 6 are passed to excModBtwWrkFlw
            // with the mode 1. With fewer than seven fields, the array index throws. That is
            // logged and rethrown like any other error, after sp_rcm has already run.
            if(nesendtch != null && !nesendtch.trim().equals(""))
            {
                String[] arrayNesentch = nesendtch.split(";");
                // Mode 1 makes excModBtwWrkFlw skip starting a new item and only send its
                // messages.
                excModBtwWrkFlw(tenantID,arrayNesentch[0].trim(),arrayNesentch[1].trim(),arrayNesentch[2].trim(),arrayNesentch[3].trim(),arrayNesentch[4].trim(),arrayNesentch[5].trim(),arrayNesentch[6].trim(),1);//流程回排
            }
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error in WeltaNexBean-->rcmCurBns,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBns",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
                if (dbManipulation != null)
                {
                    dbManipulation.disConnect();//断开dbManipulation连接
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBns",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of rcmCurBns

    //将c_wrkflwcursta中记录移入c_wrkflwstaarc中
    private void rcmCurBnsSta(String tenantID,String c_curbnsnum,String c_flwnum)
    {
        // Moves the item's state rows to c_wrkflwstaarc. Each row is copied under a new c_sernum,
        // the archive maximum plus one. The originals are deleted only after every copy has
        // succeeded. The lock keeps two holders of sernumLock from reading the same maximum.
        Connection     connectionCommon = null;
        String sql = "";
        sernumLock.lock();
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection

            sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,"+
                "c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim " +
                "from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ? ";

            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,c_curbnsnum);
            cs.setString(2,c_flwnum);

            ResultSet rs = cs.executeQuery();
            while(rs.next())
            {
                //取c_wrkflwstaarc中最大流水号，加1生成新的流水号
                sql = "select max(c_sernum) as c_sernum from c_wrkflwstaarc";

                // Read again for each row, so a second copied row sees the first. An empty archive
                // gives null, which counts as 0, so the first archived row is 00000001.
                Statement csIn1 = connectionCommon.createStatement();
                ResultSet rs1 = csIn1.executeQuery(sql);
                long lng_sernum = 0;
                while(rs1.next())
                {
                    if(rs1.getString("c_sernum") == null)
                    {
                        lng_sernum = 0;
                    }
                    else
                    {
                        lng_sernum = Integer.parseInt(rs1.getString("c_sernum").trim());
                    }
                }
                rs1.close();
                csIn1.close();
                String str_sernum = "";
                lng_sernum = lng_sernum + 1;
                if (lng_sernum < 10)
                {
                    str_sernum = "0000000" + lng_sernum;
                }
                else if (lng_sernum < 100)
                {
                    str_sernum = "000000" + lng_sernum;
                }
                else if (lng_sernum < 1000)
                {
                    str_sernum = "00000" + lng_sernum;
                }
                else if (lng_sernum < 10000)
                {
                    str_sernum = "0000" + lng_sernum;
                }
                else if (lng_sernum < 100000)
                {
                    str_sernum = "000" + lng_sernum;
                }
                else if (lng_sernum < 1000000)
                {
                    str_sernum = "00" + lng_sernum;
                }
                else if (lng_sernum < 10000000)
                {
                    str_sernum = "0" + lng_sernum;
                }
                else if (lng_sernum < 100000000)
                {
                    str_sernum = lng_sernum + "";
                }
                // Columns 2 to 14 are copied unchanged; only c_sernum is new, and c_subtim is
                // passed as a timestamp.
                sql = "insert into c_wrkflwstaarc" +
                        "(c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,"+
                        "c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim)" +
                        " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement csIn = connectionCommon.prepareStatement(sql);
                csIn.setString(1, str_sernum);
                csIn.setString(2, rs.getString(2));
                csIn.setString(3, rs.getString(3));
                csIn.setString(4, rs.getString(4));
                csIn.setString(5, rs.getString(5));
                csIn.setString(6, rs.getString(6));
                csIn.setString(7, rs.getString(7));
                csIn.setString(8, rs.getString(8));
                csIn.setString(9, rs.getString(9));
                csIn.setString(10, rs.getString(10));
                csIn.setString(11, rs.getString(11));
                csIn.setString(12, rs.getString(12));
                csIn.setString(13, rs.getString(13));
                csIn.setTimestamp(14, rs.getTimestamp(14));
                csIn.executeUpdate();
                csIn.close();
            }//end of while
            rs.close();
            cs.close();

            sql = "delete from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
            cs = connectionCommon.prepareStatement(sql);
            cs.setString(1, c_curbnsnum);
            cs.setString(2, c_flwnum);
            cs.executeUpdate();
            cs.close();
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBnsSta",sql);
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            sernumLock.unlock();
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of rcmCurBnsSta

    //将c_wrkflwmsglog中当前业务的消息记录以新编号移入c_wrkflwmsgarc中
    private void rcmCurBnsMsg(String tenantID,String c_curbnsnum,String c_flwnum)
    {
        // The same move for the message log. Each c_wrkflwmsglog row of the item is copied into
        // c_wrkflwmsgarc under a new c_msgnum, and the originals are deleted afterwards. rcmAll,
        // by contrast, keeps the old numbers.
        Connection     connectionCommon = null;
        String sql = "";
        sernumLock.lock();
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "select c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday " +
                    "from c_wrkflwmsglog " +
                    "where c_curbnsnum = ? and c_wrkflwnum = ?";
            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,c_curbnsnum);
            cs.setString(2,c_flwnum);

            ResultSet rs = cs.executeQuery();
            while(rs.next())
            {
                //取c_wrkflwmsgarc中最大消息编号，加1生成新的编号
                sql = "select max(c_msgnum) as c_msgnum from c_wrkflwmsgarc";

                // Read again for each row, as in rcmCurBnsSta; an empty archive starts at
                // 00000001.
                Statement csIn1 = connectionCommon.createStatement();
                ResultSet rs1 = csIn1.executeQuery(sql);
                long lng_msgnum = 0;
                while(rs1.next())
                {
                    if(rs1.getString("c_msgnum") == null)
                    {
                        lng_msgnum = 0;
                    }
                    else
                    {
                        lng_msgnum = Integer.parseInt(rs1.getString("c_msgnum").trim());
                    }
                }
                rs1.close();
                csIn1.close();
                String str_msgnum = "";
                lng_msgnum = lng_msgnum + 1;
                if (lng_msgnum < 10)
                {
                    str_msgnum = "0000000" + lng_msgnum;
                }
                else if (lng_msgnum < 100)
                {
                    str_msgnum = "000000" + lng_msgnum;
                }
                else if (lng_msgnum < 1000)
                {
                    str_msgnum = "00000" + lng_msgnum;
                }
                else if (lng_msgnum < 10000)
                {
                    str_msgnum = "0000" + lng_msgnum;
                }
                else if (lng_msgnum < 100000)
                {
                    str_msgnum = "000" + lng_msgnum;
                }
                else if (lng_msgnum < 1000000)
                {
                    str_msgnum = "00" + lng_msgnum;
                }
                else if (lng_msgnum < 10000000)
                {
                    str_msgnum = "0" + lng_msgnum;
                }
                else if (lng_msgnum < 100000000)
                {
                    str_msgnum = lng_msgnum + "";
                }

                // Only c_msgnum is new. The other nine columns are copied, with the send day as a
                // timestamp.
                sql = "insert into c_wrkflwmsgarc" +
                        "(c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday) values(?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement csIn = connectionCommon.prepareStatement(sql);
                csIn.setString(1, str_msgnum);
                csIn.setString(2, rs.getString(2));//c_curbnsnum
                csIn.setString(3, rs.getString(3));//c_wrkflwnum
                csIn.setString(4, rs.getString(4));//c_flwtchnum
                csIn.setString(5, rs.getString(5));//c_curusr
                csIn.setString(6, rs.getString(6));//c_msgsnd
                csIn.setString(7, rs.getString(7));
                csIn.setString(8, rs.getString(8));
                csIn.setString(9, rs.getString(9));
                csIn.setTimestamp(10, rs.getTimestamp(10));
                csIn.executeUpdate();
                csIn.close();
            }//end of while
            rs.close();
            cs.close();

            sql = "delete from c_wrkflwmsglog where c_curbnsnum = ? and c_wrkflwnum = ?";
            cs = connectionCommon.prepareStatement(sql);
            cs.setString(1, c_curbnsnum);
            cs.setString(2, c_flwnum);
            cs.executeUpdate();
            cs.close();
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBnsSta",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            sernumLock.unlock();
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBnsSta",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of rcmCurBnsMsg

    //根据传入的流水号，将c_wrkflwcursta中对应记录的c_msgsndlbl设置为Y
    private void setSendFlagY(String tenantID,String c_sernum)
    {
        // Marks one state row as messaged. bnsFlwReaTimCtr only picks rows whose c_msgsndlbl is
        // 'N', so it skips this row until updateWrkflwcurstaAll resets the flag.
        Connection     connectionCommon = null;
        String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "update c_wrkflwcursta set c_msgsndlbl = 'Y' where c_sernum = ?";
            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1, c_sernum);//流水号
            cs.executeUpdate();
            cs.close();
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error in WeltaNexBean-->setSendFlagY,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","setSendFlagY",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","setSendFlagY",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of setSendFlagY


    /**
     * 流程实时控制
     */
    public void bnsFlwReaTimCtr(String tenantID){
        // One pass over every running item that sends pending notices and moves items flagged for
        // nested execution. The catch logs and returns, which ends the pass, so one bad item stops
        // all the items after it until the next call.
        Connection connectionCommon = null;
        DBManipulation1 dbManipulation = null;
        ResultSet resultsetAll  = null;
        PreparedStatement csAll = null;
        String sql = "";
        try{
            if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
            dbManipulation = new DBManipulation1("usr",tenantID);
            connectionCommon = manager.getConnection("enter",tenantID);
            sql = "  select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns";
            csAll = connectionCommon.prepareStatement(sql);
            resultsetAll = csAll.executeQuery();
        while(resultsetAll.next()){
                // A fresh message bean is built for each item.
                msgSesEJB = new MsgSesEJBBean();
                msgSesEJB.setService(tenantID,strCommonIP,strCommonUser);
                String strCur_curbnsnum = resultsetAll.getString("c_curbnsnum");
                String strCur_flwnum = resultsetAll.getString("c_flwnum");
                String strCur_flwtchnum = resultsetAll.getString("c_flwtchnum");
                String strCur_usrnum = resultsetAll.getString("c_creman");
                String strCur_nxtusrnum = resultsetAll.getString("c_nxtusrnum");
                
                String strFlag = resultsetAll.getString("c_freflwlbl");
                // c_not must be non-null; a null makes trim throw and ends the pass.
                String strNot = resultsetAll.getString("c_not").trim();
                // c_not "备注" is the value excModBtwWrkFlw gives the items it starts. For such an
                // item the first node's state rows are made and c_not becomes "完毕". The whole pass
                // then ends after this one item, and the rest wait for the next call.
                if("备注".equals(strNot)){
                    if("Y".equals(strFlag)){
                        creUsrSta(tenantID,
                                resultsetAll.getString("c_curbnsnum"),
                                "",
                                "",
                                resultsetAll.getString("c_nxtusrnum"),
                                "",
                                "",
                                "",
                                "",
                                resultsetAll.getString("c_freflwlbl"));
                    }else
                    {
                        creUsrSta(tenantID,
                            resultsetAll.getString("c_curbnsnum"),
                            resultsetAll.getString("c_flwnum"),
                            resultsetAll.getString("c_flwtchnum"),
                            resultsetAll.getString("c_nxtusrnum"),
                            resultsetAll.getString("c_flwtchusr"),
                            resultsetAll.getString("c_usractpla"),
                            resultsetAll.getString("c_flwtchgrp"),
                            resultsetAll.getString("c_grpactpla"),
                            resultsetAll.getString("c_freflwlbl"));
                    }
                    sql = "update ts_wrkflwcurbns set c_not = ? where c_curbnsnum = ?";
                    PreparedStatement cslocal = connectionCommon.prepareStatement(sql);
                    cslocal.setString(1,"完毕");
                    cslocal.setString(2,resultsetAll.getString("c_curbnsnum"));
                    cslocal.executeUpdate();
                    cslocal.close();
                    // Resources are released here and the references set to null, so the finally
                    // does not free them again. Closing csAll a second time is a no-op in JDBC.
                    resultsetAll.close();
                    csAll.close();
                    manager.freeConnection("enter" + tenantID,connectionCommon);
                    connectionCommon = null;
                    dbManipulation.disConnect();
                    dbManipulation = null;
                    return;
                }
                // 控制是否参加流程实时控制
                if(strFlag == null){
                    // A null c_freflwlbl throws, and the catch turns that into an ended pass.
                    throw new EJBException("自动流动标记设置有误");
                }else if(strFlag.equals("Y")){
                    String strPromrkfwd = resultsetAll.getString("c_promrkfwd");
                    // A free-flow item with c_promrkfwd 'N' looks for an unsent state row.
                    // creUsrSta makes free-flow rows with an empty c_flwnum, which is why "" is
                    // bound first.
                    if("N".equals(strPromrkfwd)){
                        sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_flwnum = ? and c_curbnsnum = ? and c_msgsndlbl = 'N' order by c_sernum asc";
                        PreparedStatement cs = connectionCommon.prepareStatement(sql);
                        cs.setString(1,"");
                        cs.setString(2,resultsetAll.getString("c_curbnsnum"));
                        ResultSet resultset = cs.executeQuery();
                        if(resultset.next()){
                            String str_flwtchgrp = resultsetAll.getString("c_flwtchgrp");
                            // c_flwtchgrp 须为“用户ID|用户消息”格式
                            if (str_flwtchgrp.indexOf("|") == -1){
                                // Without '|', the item is archived, the system is told, and the
                                // EJBException ends the pass through the catch.
                                rcmCurBns(tenantID,strCur_curbnsnum,"",resultsetAll.getString("c_nesendtch"));
                                rcmCurBnsSta(tenantID,strCur_curbnsnum,"");
                                rcmCurBnsMsg(tenantID,strCur_curbnsnum,"");
                                //发短消息告知某某流程异常
                                msgSesEJB.msgSnd(
                                        tenantID,
                                        "L",
                                        "S",
                                        "System",
                                        strCur_curbnsnum,
                                        "文档流程发生异常错误" + resultsetAll.getString("c_curbnsnam"),
                                        "",
                                        "",
                                        "",
                                        "外部流程消息");
                                log.writeLog("INFO",strCommonIP,strCommonUser,"WeltaNexBean","bnsFlwReaTimCtr","事务号：" + strCur_curbnsnum + "；流程号：" + strCur_flwnum + "；" + resultsetAll.getString("c_flwtchgrp"));
                                throw new EJBException("事务表中的c_flwtchgrp字段内容有错误“用户ID|用户消息”，这条记录已经被删除");
                            }
                            // The added space keeps a second token present: "u1|" becomes "u1| ",
                            // giving "u1" and " ", and the message trims to "". A value that
                            // starts with '|' still yields a single token, and the second
                            // nextToken throws.
                            str_flwtchgrp = str_flwtchgrp + " ";
                            StringTokenizer st = new StringTokenizer(str_flwtchgrp,"|");
                            String strUserTmp = st.nextToken();
                            String strMessageTmp = st.nextToken();
                            //去空格
                            strMessageTmp = strMessageTmp.trim();
                            String strMsg = "";
                            //取得用户名
                            sql = "select * from ts_usr where c_id = ?";
                            PreparedStatement csUser = connectionCommon.prepareStatement(sql);
                            csUser.setString(1,strUserTmp);
                            ResultSet resultsetUser = csUser.executeQuery();
                            String strUsrResult = "";
                            if(resultsetUser.next()){
                                strUsrResult = resultsetUser.getString("c_nam");
                            }else
                            {
                                strUsrResult = strUserTmp;
                            }
                            resultsetUser.close();
                            csUser.close();                                                   
                            //取出文件符中文写入
                            String strSql = "SELECT  c_outnam FROM tbi_docInf where c_innnam='"+resultsetAll.getString("c_innnam").trim().replace("'", "''")+"'";
                            // The document's outer name is looked up by c_innnam. If none is
                            // found, the item is skipped and its state row stays unsent.
                            ArrayList list = dbManipulation.execSQL(strSql,1);
                            // 找到了文件（符）
                            if (list != null && list.size() > 0){
                                strMsg = strUsrResult + "的“" + ((ArrayList)list.get(0)).get(0).toString().trim() + "”" + strMessageTmp;
                            //发短消息
                            sndMsg(tenantID,strUserTmp,strCur_nxtusrnum,strMsg,"",resultsetAll.getString("c_curbnsnum"),resultsetAll.getString("c_innnam"));
                            //写流程短消息日志
                            addWrkflwmsglog(tenantID,strCur_curbnsnum,"","",strCur_usrnum,strUserTmp,strCur_nxtusrnum,"L",strMsg);
                            //修改c_wrkflwcursta短消息发送标记
                            setSendFlagY(tenantID,resultset.getString("c_sernum"));
                            }else{
                                continue;
                            }
                        }
                        resultset.close();
                        cs.close();
                    }else{
                        continue;
                    }
                }else if(strFlag.equals("N")){
                        // A fixed flow going forward. With c_promrkfwd 'Y' the item is moved at
                        // once by bnsCtnExc, which sets c_promrkfwd back to 'N' through
                        // updateCurBns.
                        if (resultsetAll.getString("c_flwdir").equals("F")){//向前
                            if ("Y".equals(resultsetAll.getString("c_promrkfwd"))){//集成的流程
                                //流程嵌套执行
                                bnsCtnExc(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,"F");
                                continue;
                            }
                                // The current node's row supplies the notice text, and the
                                // creator's display name is looked up next, falling back to the
                                // id.
                                sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
                                PreparedStatement cs = connectionCommon.prepareStatement(sql);
                                cs.setString(1,resultsetAll.getString("c_flwnum"));
                                cs.setString(2,resultsetAll.getString("c_flwtchnum"));
                                ResultSet resultset = cs.executeQuery();
                                String strMsg = "";
                                //取得用户名
                                sql = "select * from ts_usr where c_id = ?";
                                PreparedStatement csUser = connectionCommon.prepareStatement(sql);
                                csUser.setString(1,strCur_usrnum);
                                ResultSet resultsetUser = csUser.executeQuery();
                                String strUsrResult = "";
                                if(resultsetUser.next()){
                                    strUsrResult = resultsetUser.getString("c_nam");
                                }else
                                {
                                    strUsrResult = strCur_usrnum;
                                }
                                resultsetUser.close();
                                csUser.close();

                                boolean isHave = false;
                                // Only the first node row is used. Its c_flwtchmsg, or "" when
                                // null, follows the creator's name and the item name.
                                while(resultset.next()){
                                    isHave = true;
                                    strMsg = strUsrResult + "的 “" + resultsetAll.getString("c_curbnsnam") + "”"+  (resultset.getString("c_flwtchmsg") == null ? "" : resultset.getString("c_flwtchmsg"));
                                    break;
                                }
                                resultset.close();
                                cs.close();
                                // 找到提示语的情况下
                                if (isHave){
                                        sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_flwnum = ? and c_curbnsnum = ? and c_msgsndlbl = 'N' order by c_sernum asc";
                                        cs = connectionCommon.prepareStatement(sql);
                                        cs.setString(1,resultsetAll.getString("c_flwnum"));
                                        cs.setString(2,resultsetAll.getString("c_curbnsnum"));
                                        resultset = cs.executeQuery();
                                        //发短消息
                                        while(resultset.next()){
                                            // Each unsent state row of the node gets, in order, a
                                            // log entry, a message from the creator and the sent
                                            // mark.
                                            if ("N".equals(resultset.getString("c_msgsndlbl"))){
                                                addWrkflwmsglog(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,resultset.getString("c_curusr"),strCur_usrnum,resultset.getString("c_curusr"),"L",strMsg);
                                                sndMsg(tenantID,strCur_usrnum,resultset.getString("c_curusr"),strMsg,resultsetAll.getString("c_flwnum"),resultsetAll.getString("c_curbnsnum"),resultsetAll.getString("c_innnam"));
                                                setSendFlagY(tenantID,resultset.getString("c_sernum"));
                                            }
                                        }
                                        resultset.close();
                                        cs.close();
                                }else{
                                    //取提示语发生错误
                                    throw new EJBException("取提示语发生错误：流程号：" + resultsetAll.getString("c_flwnum") + "环节号：" + resultsetAll.getString("c_flwtchnum"));
                                }
                        }else if (resultsetAll.getString("c_flwdir").equals("B")){//退回
                            // Backward mirrors the forward case, using c_promrkbck and adding a
                            // "被退回" suffix to the message.
                            if ("Y".equals(resultsetAll.getString("c_promrkbck"))){//集成的流程
                                //流程嵌套执行
                                bnsCtnExc(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,"B");
                                continue;
                            }
                                sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
                                PreparedStatement cs = connectionCommon.prepareStatement(sql);
                                cs.setString(1,resultsetAll.getString("c_flwnum"));
                                cs.setString(2,resultsetAll.getString("c_flwtchnum"));
                                ResultSet resultset = cs.executeQuery();
                                String strMsg = "";
                                //取得用户名
                                sql = "select * from ts_usr where c_id = ?";
                                PreparedStatement csUser = connectionCommon.prepareStatement(sql);
                                csUser.setString(1,strCur_usrnum);
                                ResultSet resultsetUser = csUser.executeQuery();
                                String strUsrResult = "";
                                if(resultsetUser.next()){
                                    strUsrResult = resultsetUser.getString("c_nam");
                                }else
                                {
                                    strUsrResult = strCur_usrnum;
                                }
                                resultsetUser.close();
                                csUser.close();

                                boolean isHave = false;
                                while(resultset.next()){
                                    isHave = true;
                                    strMsg = strUsrResult + "的 “" + resultsetAll.getString("c_curbnsnam") + "”"+  (resultset.getString("c_flwtchmsg") == null ? "" : resultset.getString("c_flwtchmsg")) + "被退回";
                                    break;
                                }
                                resultset.close();
                                cs.close();
                                // 找到提示语的情况下
                                if (isHave){
                                        sql = "  select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_flwnum = ? and c_curbnsnum = ? and c_msgsndlbl = 'N' order by c_sernum asc";
                                        cs = connectionCommon.prepareStatement(sql);
                                        cs.setString(1,resultsetAll.getString("c_flwnum"));
                                        cs.setString(2,resultsetAll.getString("c_curbnsnum"));
                                        resultset = cs.executeQuery();
                                        //发短消息
                                        while(resultset.next()){
                                            if ("N".equals(resultset.getString("c_msgsndlbl"))){
                                                addWrkflwmsglog(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,resultset.getString("c_curusr"),strCur_usrnum,resultset.getString("c_curusr"),"L",strMsg);
                                                sndMsg(tenantID,strCur_usrnum,resultset.getString("c_curusr"),strMsg,resultsetAll.getString("c_flwnum"),resultsetAll.getString("c_curbnsnum"),resultsetAll.getString("c_innnam"));
                                                setSendFlagY(tenantID,resultset.getString("c_sernum"));
                                            }
                                        }
                                        resultset.close();
                                        cs.close();
                                }else{
                                    //取提示语发生错误
                                    throw new EJBException("取提示语发生错误：流程号：" + resultsetAll.getString("c_flwnum") + "环节号：" + resultsetAll.getString("c_flwtchnum"));
                                }                                
                        }else if (resultsetAll.getString("c_flwdir").equals("S")){//同步
                        }
                    }else{
                        throw new EJBException("自动流动标记设置有误");
                    }
            }
        }catch(Exception ex){
            System.out.println("error in WeltaNexBean-->bnsFlwReaTimCtr,sql:" + sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","bnsFlwReaTimCtr",ex.getMessage());
            return;
        }finally{
            // The statement of the item list, the connection and the usr manipulation are released
            // on every path. A failure during release is logged and rethrown as EJBException, the
            // only way an error leaves this method.
            try{
                if (csAll!=null) csAll.close();
                if (connectionCommon!=null) manager.freeConnection("enter" + tenantID,connectionCommon);
                if (dbManipulation!=null) dbManipulation.disConnect();
            }
            catch(Exception e){
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","bnsFlwReaTimCtr",e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }


  /**
   * Appends one message log row under the next c_msgnum, the table maximum plus one padded to
   * eight digits, so a maximum of 00000099 gives 00000100. The lock spans the read and the insert.
   * The send time keeps its milliseconds, unlike the times creUsrSta stores.
   */
  private void addWrkflwmsglog(String tenantID,String curbnsnum,String wrkflwnum,String flwtchnum,String curusr,String msgsnd,String msgrec,String msgsrt,String msgcnt)
  {
    Connection connectionCommon = null;
    String sql = "";
    sernumLock.lock();
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      //取当前发送的消息的序号
      sql="select max(c_msgnum) as c_msgnum from c_wrkflwmsglog";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      ResultSet rs=cs.executeQuery();
      long lng_curmsgnum=0;
      while (rs.next()){
        if (rs.getString("c_msgnum")!=null){
          lng_curmsgnum=Integer.parseInt(rs.getString("c_msgnum").trim());//日志最大id号
        }
      }
      rs.close();
      cs.close();
      lng_curmsgnum=lng_curmsgnum+1; //当前日志id号
      String str_curmsgnum="";
      if (lng_curmsgnum<10){
        str_curmsgnum="0000000"+lng_curmsgnum;
      }else if (lng_curmsgnum<100){
        str_curmsgnum="000000"+lng_curmsgnum;
      }else if (lng_curmsgnum<1000){
        str_curmsgnum="00000"+lng_curmsgnum;
      }else if (lng_curmsgnum<10000){
        str_curmsgnum="0000"+lng_curmsgnum;
      }else if (lng_curmsgnum<100000){
        str_curmsgnum="000"+lng_curmsgnum;
      }else if (lng_curmsgnum<1000000){
        str_curmsgnum="00"+lng_curmsgnum;
      }else if (lng_curmsgnum<10000000){
        str_curmsgnum="0"+lng_curmsgnum;
      }else if (lng_curmsgnum<100000000){
        str_curmsgnum=String.valueOf(lng_curmsgnum);
      }
      //新增消息是一条日志信息
      sql =  "  insert into c_wrkflwmsglog(c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday) values(?,?,?,?,?,?,?,?,?,?)";
      cs = connectionCommon.prepareStatement(sql);
      Timestamp senTim=new Timestamp(new Date().getTime());
      cs.setString(1,str_curmsgnum);
      cs.setString(2,curbnsnum);
      cs.setString(3,wrkflwnum);
      cs.setString(4,flwtchnum);
      cs.setString(5,curusr);
      cs.setString(6,msgsnd);
      cs.setString(7,msgrec);
      cs.setString(8,msgsrt);
      cs.setString(9,msgcnt);
      cs.setTimestamp(10,senTim);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->addWrkflwmsglog,sql:"+sql);
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "addWrkflwmsglog", ex.getMessage());
      throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      sernumLock.unlock();
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "addWrkflwmsglog", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }
  /**
   * Decides whether a node is done for direction F or B. The query is not limited to one node; in
   * usrCfmBnsOnTch a node's rows are archived before the next node's are made, so only the current
   * node's remain there. Returns false when a row's c_usrorgrp or c_usractpla is null or unknown,
   * when an "A" row's flag is still 'N', or when some "S" rows of one kind are 'N' and none is
   * 'Y'. No rows throws.
   */
  private boolean checkBnsContinue(String tenantID,String c_curbnsnum,String c_flwnum,String c_flwtchnum,String c_flwdir){
    Connection connectionCommon = null;
    PreparedStatement cs = null;
    String sql = "";
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      sql =  "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,";
      sql+= "c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim ";
      sql+= "from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_curbnsnum);
      cs.setString(2,c_flwnum);
      ResultSet rs=cs.executeQuery();
      boolean boolean_recordfound=false;
      String strU1="";
      String strU2="";
      String strG1="";
      String strG2="";
      while (rs.next()) {
        // Examples for "F": rows U/S/Y and U/S/N give true, since one "S" user is enough; rows
        // U/A/Y and U/A/N give false at the second row. A direction other than F or B only
        // validates the rows.
        boolean_recordfound=true;
        String c_usrorgrp=rs.getString("c_usrorgrp");
        String c_usractpla=rs.getString("c_usractpla");
        String c_curstafwd=rs.getString("c_curstafwd");
        String c_curstabck=rs.getString("c_curstabck");
        if (c_usrorgrp==null||c_usractpla==null){
          // On early returns the statement, with its result set, is closed in finally.
          return false;
        }
        //判断是否这一步已经处理完成
        if (!c_usrorgrp.equals("U")&&!c_usrorgrp.equals("G")){
          return false;
        }
        if (!c_usractpla.equals("A")&&!c_usractpla.equals("S")){
          return false;
        }
        if (c_flwdir.equals("F")){
          if (c_usrorgrp.equals("U")&&c_usractpla.equals("A")&&c_curstafwd.equals("N")){
            return false;
          }else{
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstafwd.equals("Y")){
              strU1="Y";   //此步骤某个用户已经提交，但是其他用户还没有处理
            }
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstafwd.equals("N")){
              strU2="Y";   //此步骤某个用户处理后又收回待审批，需要再审批
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("A")&&c_curstafwd.equals("N")){
              return false;
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstafwd.equals("Y")){
              strG1="Y";   //此步骤某个组已经提交，但是其他组还没有处理
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstafwd.equals("N")){
              strG2="Y";   //此步骤某个组已经处理完完成，又被收回校部审再审批
            }
          }
        }
        if (c_flwdir.equals("B")){
          if (c_usrorgrp.equals("U")&&c_usractpla.equals("A")&&c_curstabck.equals("N")){
            return false;
          }else{
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstabck.equals("Y")){
              strU1="Y";   //此步骤某个用户已经提交，但是其他用户还没有处理
            }
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstabck.equals("N")){
              strU2="Y";   //此步骤某个用户处理后又收回待审批，需要再审批
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("A")&&c_curstabck.equals("N")){
              return false;
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstabck.equals("Y")){
              strG1="Y";   //此步骤某个组已经提交，但是其他组还没有处理
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstabck.equals("N")){
              strG2="Y";   //此步骤某个组已经处理完完成，又被收回校部审再审批
            }
          }
        }

      }
      //这一步骤是以用户或用户组为单位的，则需要查看是否所有的用户或用户组已经提交
      if (strU1.equals("")&&strU2.equals("Y")){
        return false;
      }
      if (strG1.equals("")&&strG2.equals("Y")){
        return false;
      }
      if (!boolean_recordfound){
        throw new EJBException("没有找到记录！");
      }
      cs.close();
    } catch (Exception ex) {
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "checkBnsContinue", ex.getMessage());
      throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if (cs != null) cs.close();
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "checkBnsContinue", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
    // Reached only when at least one row was found and every row passed.
    return true;
  }
  /**
   * Sets c_flwdir on every ts_wrkflwcurbns row with that item number. usrCfmBnsOnTch uses it when
   * a change of direction does not yet complete the node.
   */
  private void setcurbnsDir(String tenantID,String curbnsnum,String inFlag){
    Connection connectionCommon = null;
    String sql = "";
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      sql =  "  update ts_wrkflwcurbns set c_flwdir = ? where c_curbnsnum = ?";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,inFlag);
      cs.setString(2,curbnsnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->setcurbnsDir,sql:"+sql);
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "setcurbnsDir", ex.getMessage());
      throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "setcurbnsDir", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }

  }
  /**
   * Points the item at a new node with its user and group settings, and resets c_promrkfwd and
   * c_promrkbck to 'N'. bnsFlwReaTimCtr then sends the node's notice instead of moving the item
   * again.
   */
  private void updateCurBns(String tenantID,String c_curbnsnum,String c_flwdir,String c_flwtchnum,String strNextUserInfo,String c_usractpla,String c_flwtchgrp,String c_grpactpla) {
    Connection connectionCommon = null;
    String sql = "";
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      sql =  "update ts_wrkflwcurbns set c_flwdir = ?, c_promrkfwd = 'N', c_promrkbck = 'N'";
      sql+= ", c_flwtchnum = ?, c_flwtchusr = ?,c_usractpla = ?,c_flwtchgrp = ?,c_grpactpla = ? ";
      sql+= "where c_curbnsnum = ?";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_flwdir);
      cs.setString(2,c_flwtchnum);
      cs.setString(3,strNextUserInfo);
      cs.setString(4,c_usractpla);
      cs.setString(5,c_flwtchgrp);
      cs.setString(6,c_grpactpla);
      cs.setString(7,c_curbnsnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->updateCurBns,sql:"+sql);
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "updateCurBns", ex.getMessage());
      throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "updateCurBns", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }


	/**
	 * Moves an item to the next node in direction c_flwdir. With no next node, the three archive
	 * calls end it. Otherwise the next node's row gives its users and settings, creUsrSta makes
	 * its state rows, and updateCurBns repoints the item. Returns that node's c_flwtchusr, or ""
	 * when the item ended.
	 */
	private String bnsCtnExc(String tenantID, String c_curbnsnum, String c_flwnum, String c_flwtchnum,
			String c_flwdir){
		Connection connectionCommon = null;
		String sql = "";
		String strNextUserInfo = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			String strNext = getNxtTch(tenantID, c_flwnum, c_flwtchnum,
					c_flwdir);

			if (strNext.equals("")) {
				rcmCurBns(tenantID, c_curbnsnum, c_flwnum, "");
				rcmCurBnsSta(tenantID, c_curbnsnum, c_flwnum);
				rcmCurBnsMsg(tenantID, c_curbnsnum, c_flwnum);
			} else {

				connectionCommon = manager.getConnection("enter", tenantID);

				sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
						+ "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
						+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ?"
						+ " and c_flwtchnum = ? order by c_sernum asc";

				PreparedStatement cs = connectionCommon.prepareStatement(sql);
				cs.setString(1, c_flwnum);
				cs.setString(2, strNext);
				ResultSet resultset = cs.executeQuery();
				String c_usractpla = "";
				String c_flwtchgrp = "";
				String c_grpactpla = "";
				if (resultset.next()) {
					strNextUserInfo = resultset.getString("c_flwtchusr");
					c_usractpla = resultset.getString("c_usractpla");
					c_flwtchgrp = resultset.getString("c_flwtchgrp");
					c_grpactpla = resultset.getString("c_grpactpla");
				} else
					throw new EJBException("取下一个用户发生错误！");
				resultset.close();
				cs.close();

				// 创建环节主流程
				creUsrSta(tenantID, c_curbnsnum, c_flwnum, strNext, "",
						strNextUserInfo, c_usractpla, c_flwtchgrp, c_grpactpla,
						"N");

				// Empty scheme values are only logged; the move still goes on with them.
				if (c_grpactpla == null || c_grpactpla.equals(""))
				{
					String strTMP = c_curbnsnum + ":" + c_flwdir + ":" + strNext +
							":" + strNextUserInfo + ":" + c_usractpla + ":" + c_usractpla +
							":" + c_flwtchgrp + ":" + c_grpactpla;

					log.writeLog("ERROR", "", "", "WeltaNexBean", "bnsCtnExc",
						"修改当前事务记录前发生异常现象" + strTMP);
				}

				if (c_usractpla == null || c_usractpla.equals(""))
				{
					String strTMP = c_curbnsnum + ":" + c_flwdir + ":" + strNext +
							":" + strNextUserInfo + ":" + c_usractpla + ":" + c_usractpla +
							":" + c_flwtchgrp + ":" + c_grpactpla;

					log.writeLog("ERROR", "", "", "WeltaNexBean", "bnsCtnExc",
						"修改当前事务记录前发生异常现象" + strTMP);
				}

				// 修改当前事务记录
				updateCurBns(tenantID, c_curbnsnum, c_flwdir, strNext,
						strNextUserInfo, c_usractpla, c_flwtchgrp, c_grpactpla);
			}
		} catch (Exception ex) {			
			System.out.println("error in WeltaNexBean-->bnsCtnExc,sql:"+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
							"bnsCtnExc", ex.getMessage());
			throw new EJBException(new Date() + ";03;内部错误;"
					+ ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null)
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "bnsCtnExc", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return strNextUserInfo;
	}

	/**
	 * Method sndMsg.
	 * 
	 * @param tenantID
	 * @param pUsrId
	 * @param rcvUsrId
	 * @param msg
	 * @param wrkflwnum
	 * @param curbnsnum
	 * @param innnam
	 */
	private void sndMsg(String tenantID, String pUsrId, String rcvUsrId,
			String msg, String wrkflwnum, String curbnsnum, String innnam) {
		// Sends one message through a fresh MsgSesEJBBean. The sender "System" sends a plain
		// message. Any other sender attaches the workflow number, the item, the document and the
		// category "外部流程消息". No connection is opened here.
		Connection connectionCommon = null;
		try {
			msgSesEJB = new MsgSesEJBBean();
			msgSesEJB.setService(tenantID, strCommonIP, strCommonUser);

			if (pUsrId.equals("System")) {
				msgSesEJB.msgSnd(tenantID, "L", "S", pUsrId, rcvUsrId, msg,
						"", "", "", "");
			} else {
				msgSesEJB.msgSnd(tenantID, "L", "S", pUsrId, rcvUsrId, msg,
						wrkflwnum, curbnsnum, innnam, "外部流程消息");
			}
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
					"sndMsg", ex.getMessage());
			throw new EJBException(new Date() + ";03;内部错误;"
					+ ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null)
					connectionCommon.close();
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "sndMsg", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Method getNxtTch.
	 * 
	 * @param dbURL
	 * @param flwnum
	 * @param flwtchnum
	 * @param flwdir
	 * @return tch
	 */
	public String getNxtTch(String dbURL, String flwnum, String flwtchnum,
			String flwdir) {
		// Finds the next node number, or "" when there is none. Forward takes the first child in
		// c_sernum order, and a control child (c_flwtchtyp 'Y') is replaced by the branch its
		// value selects. A node without children uses its own c_flwctrvar as a control node number
		// and continues with that node's child that has no value range. Any direction other than F
		// or B returns "".
		Connection connectionCommon = null;

		try {
			String strCurFlwtchnum = "";
			
			if (flwdir.equals("F")) {
				Vector vctFlwtchnum = getSonNodeByFatherNode(dbURL, flwnum, flwtchnum);

				// size()/2 == 0 means no child pair came back.
				if (vctFlwtchnum.size() / 2 == 0) {
					Vector vctFlwtchnum_Ex = getFatherNodeBySonNode(dbURL, flwnum, flwtchnum);
					if (vctFlwtchnum_Ex.size() == 0)
						throw new EJBException("getNxtTch中取不到记录");

					if (vctFlwtchnum_Ex.get(1) != null) {// 找到控制节点
						String strControl = vctFlwtchnum_Ex.get(1).toString().trim();
						strCurFlwtchnum = getNextOrPreviousByControl(dbURL, flwnum, strControl, "F");
					}
				} else {
					if (isControlNode(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim()))// 找下一个节点是控制点
						strCurFlwtchnum = getNodeByValue(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim());
					else
						strCurFlwtchnum = vctFlwtchnum.get(0).toString().trim();
				}
			} 
			else 
				
				if (flwdir.equals("B")) {
				// Backward starts from the current node's own row, which gives its parent and its
				// c_flwctrvar.
				Vector vctFlwtchnum = getFatherNodeBySonNode(dbURL, flwnum, flwtchnum);
				if (vctFlwtchnum.size() / 2 == 0)
					throw new EJBException("getNxtTch中当前节点的记录不存在");

				// An empty parent, as on a first node, leaves "" and so ends the item in
				// bnsCtnExc.
				if (!vctFlwtchnum.get(0).toString().trim().equals("")) {
					if (isControlNode(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim())) {// 找到父节点是控制点
						// The parent is a control node and this node has no c_flwctrvar, so it
						// follows the branches. The branch chosen by the control value is walked
						// down by first children until a node without children, which is the step
						// back.
						if (vctFlwtchnum.get(1) == null) {
							String strNowflwtchnum = getNodeByValue(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim());

							while (true) {
								Vector vctTmp = getSonNodeByFatherNode(dbURL, flwnum, strNowflwtchnum);
								if (vctTmp.size() == 0) {
									strCurFlwtchnum = strNowflwtchnum;
									break;
								} 
								else
									strNowflwtchnum = vctTmp.get(0).toString().trim();
							}
						} 
						else {
							// This node is itself a branch, so the step back skips the control
							// node and goes to the control node's parent.
							Vector vctFlwtchnum_Ex = getFatherNodeBySonNode(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim());

							if (vctFlwtchnum_Ex.size() == 0)
								throw new EJBException("getNxtTch找不到记录！");

							strCurFlwtchnum = vctFlwtchnum_Ex.get(0).toString().trim();
						}
					} else {// 父节点不是控制点
						strCurFlwtchnum = vctFlwtchnum.get(0).toString().trim();
					}
				}
			}
			return strCurFlwtchnum;
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
					"getNxtTch", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null)
					manager.freeConnection("enter" + dbURL, connectionCommon);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getNxtTch", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * 创建环节的当前状态记录（c_wrkflwcursta）。
	 */
	public void creUsrSta(String tenantID, String c_curbnsnum,
			String c_flwnum, String c_flwtchnum, String c_nxtusrnum,
			String c_flwtchusr, String c_usractpla, String c_flwtchgrp,
			String c_grpactpla, String c_freflwlbl) {
		// Makes the state rows for a node, each with forward, back and message flags set to 'N'.
		// Free flow makes one "U" row for c_nxtusrnum. Otherwise c_flwtchusr in the form
		// "users;members;groups" gives one "U" row per user with c_usractpla and one "G" row per
		// group member with c_grpactpla. A null, empty or ";;"-prefixed value makes no rows.
		Connection connectionCommon = null;
		String sql = "";

		sernumLock.lock();
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			// The maximum is read once and then counted up locally for each row, so a maximum of
			// 00000010 with three rows gives 00000011 to 00000013. The lock keeps other holders of
			// sernumLock from reading the same maximum meanwhile.
			sql = "select max(c_sernum) as c_sernum from c_wrkflwcursta";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			ResultSet rs = cs.executeQuery();
			long lng_sernum = 0;

			while (rs.next()) {
				if (rs.getString("c_sernum") == null)
					lng_sernum = 0;
				else
					lng_sernum = Integer.parseInt(rs.getString("c_sernum").trim());
			}
			rs.close();
			cs.close();

			String str_sernum = "";
			if (c_freflwlbl.equals("Y")) {
				// 只创建主流程环节
				lng_sernum = lng_sernum + 1;

				if (lng_sernum < 10)
					str_sernum = "0000000" + lng_sernum;
				else if (lng_sernum < 100)
					str_sernum = "000000" + lng_sernum;
				else if (lng_sernum < 1000)
					str_sernum = "00000" + lng_sernum;
				else if (lng_sernum < 10000)
					str_sernum = "0000" + lng_sernum;
				else if (lng_sernum < 100000)
					str_sernum = "000" + lng_sernum;
				else if (lng_sernum < 1000000)
					str_sernum = "00" + lng_sernum;
				else if (lng_sernum < 10000000)
					str_sernum = "0" + lng_sernum;
				else if (lng_sernum < 100000000)
					str_sernum = "" + lng_sernum;

				sql = "insert into c_wrkflwcursta(c_sernum,c_curbnsnum,c_flwnum,"
						+ "c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,"
						+ "c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

				cs = connectionCommon.prepareStatement(sql);
				// 获取系统时间
				Timestamp senTim = new Timestamp(new Date().getTime());
				senTim.setNanos(0);
				cs.setString(1, str_sernum);
				cs.setString(2, c_curbnsnum);
				cs.setString(3, c_flwnum);
				cs.setString(4, c_flwtchnum);
				cs.setString(5, c_nxtusrnum);
				cs.setString(6, "U");
				cs.setString(7, c_usractpla);
				// The row's c_grpactpla column receives the c_flwtchgrp argument.
				cs.setString(8, c_flwtchgrp);
				cs.setString(9, "N");
				cs.setString(10, "N");
				cs.setString(11, "N");
				cs.setString(12, "");
				cs.setString(13, "");
				cs.setTimestamp(14, senTim);
				cs.executeUpdate();

				cs.close();
			} else {
				// A value shorter than two characters makes substring throw; the error is logged
				// and rethrown.
				if (c_flwtchusr != null && !(c_flwtchusr.equals(""))&& !(c_flwtchusr.substring(0, 2).equals(";;"))) {
					Timestamp senTim = new Timestamp(new Date().getTime());
					senTim.setNanos(0);
					String strUsr = "";
					String strGrpUsr = "";
					// ";a,b;g1" gives members a and b and no users.
					if (c_flwtchusr.substring(0, 1).equals(";")) {// 只有工作组没有工作用户
						strUsr = "";
						strGrpUsr = c_flwtchusr.substring(1, c_flwtchusr.lastIndexOf(";"));
					} else {// 既有工作组又有工作用户对于工作用户创建环节主流程；
						// 对工作组每个成员创建分支流程环节。
						if (c_flwtchusr.indexOf(";;") != -1) {
							// "u1,u2;;g1" gives users u1 and u2 and no members, while "u1;a,b;g1"
							// takes the else branch: user u1 and members a and b. A value with no
							// ';' at all makes substring throw.
							strUsr = c_flwtchusr.substring(0, c_flwtchusr.indexOf(";"));
							strGrpUsr = "";
						} else {
							strUsr = c_flwtchusr.substring(0, c_flwtchusr.indexOf(";"));
							strGrpUsr = c_flwtchusr.substring(c_flwtchusr.indexOf(";") + 1, c_flwtchusr.lastIndexOf(";"));
						}
					}

					StringTokenizer stUsr = new StringTokenizer(strUsr, ",");
					while (stUsr.hasMoreTokens()) {
						lng_sernum = lng_sernum + 1;

						if (lng_sernum < 10)
							str_sernum = "0000000" + lng_sernum;
						else if (lng_sernum < 100)
							str_sernum = "000000" + lng_sernum;
						else if (lng_sernum < 1000)
							str_sernum = "00000" + lng_sernum;
						else if (lng_sernum < 10000)
							str_sernum = "0000" + lng_sernum;
						else if (lng_sernum < 100000)
							str_sernum = "000" + lng_sernum;
						else if (lng_sernum < 1000000)
							str_sernum = "00" + lng_sernum;
						else if (lng_sernum < 10000000)
							str_sernum = "0" + lng_sernum;
						else if (lng_sernum < 100000000)
							str_sernum = "" + lng_sernum;

						sql = "insert into c_wrkflwcursta(c_sernum,c_curbnsnum,c_flwnum,"
								+ "c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,"
								+ "c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

						cs = connectionCommon.prepareStatement(sql);
						cs.setString(1, str_sernum);
						cs.setString(2, c_curbnsnum);
						cs.setString(3, c_flwnum);
						cs.setString(4, c_flwtchnum);
						cs.setString(5, stUsr.nextToken());
						cs.setString(6, "U");
						cs.setString(7, c_usractpla);
						cs.setString(8, c_flwtchgrp);
						cs.setString(9, "N");
						cs.setString(10, "N");
						cs.setString(11, "N");
						cs.setString(12, "");
						cs.setString(13, "");
						cs.setTimestamp(14, senTim);
						cs.executeUpdate();
						cs.close();
					}
					// end while
					// 工作组成员创建分支流程
					StringTokenizer stGrpUsr = new StringTokenizer(strGrpUsr,",");
					while (stGrpUsr.hasMoreTokens()) {
						lng_sernum = lng_sernum + 1;

						if (lng_sernum < 10)
							str_sernum = "0000000" + lng_sernum;
						else if (lng_sernum < 100)
							str_sernum = "000000" + lng_sernum;
						else if (lng_sernum < 1000)
							str_sernum = "00000" + lng_sernum;
						else if (lng_sernum < 10000)
							str_sernum = "0000" + lng_sernum;
						else if (lng_sernum < 100000)
							str_sernum = "000" + lng_sernum;
						else if (lng_sernum < 1000000)
							str_sernum = "00" + lng_sernum;
						else if (lng_sernum < 10000000)
							str_sernum = "0" + lng_sernum;
						else if (lng_sernum < 100000000)
							str_sernum = "" + lng_sernum;

						sql = "insert into c_wrkflwcursta(c_sernum,c_curbnsnum,c_flwnum,"
								+ "c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,"
								+ "c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

						cs = connectionCommon.prepareStatement(sql);
						cs.setString(1, str_sernum);
						cs.setString(2, c_curbnsnum);
						cs.setString(3, c_flwnum);
						cs.setString(4, c_flwtchnum);
						cs.setString(5, stGrpUsr.nextToken());
						cs.setString(6, "G");
						cs.setString(7, c_grpactpla);
						cs.setString(8, c_flwtchgrp);
						cs.setString(9, "N");
						cs.setString(10, "N");
						cs.setString(11, "N");
						cs.setString(12, "");
						cs.setString(13, "");
						cs.setTimestamp(14, senTim);
						cs.executeUpdate();
						cs.close();
					}
				}// end if usr or grp
			}// end if only flw lbl may be fre
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->creUsrSta,sql:"+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
					"creUsrSta", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			sernumLock.unlock();
			try {
				if (connectionCommon != null)
					manager.freeConnection("enter" + tenantID, connectionCommon);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "creUsrSta", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}


  /**
   * For each item of the document that the user may act on, returns its 26 columns, followed by
   * one final entry: the current node's c_flwoprflddes, or "" when the item has no flow or node.
   * tenantID must be non-null, because only "" becomes "DBA".
   */
  public Collection getCurBnsPrp(String tenantID, String c_innnam, String c_usrnum) {
    Vector vct = new Vector();
    Connection connectionCommon = null;
    ResultSet resultset = null;
    String sql = "";
    PreparedStatement cs = null;
    String strFlag = "";
    try {
      if (tenantID.equals("")) tenantID = "DBA";
      connectionCommon = manager.getConnection("enter", tenantID);
      sql =
        "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_innnam);
      resultset = cs.executeQuery();
      String strCurFlw = ""; //当前流程
      String strCurflwtchnum = "";
      while (resultset.next()) {
        strCurFlw = resultset.getString(3);
        strCurflwtchnum = resultset.getString(8);

        strFlag = resultset.getString(17);

        // Any c_freflwlbl other than "Y" or "N" stops the call with an error. A null one throws
        // NullPointerException, which is rethrown the same way.
        if (!strFlag.equals("Y") && !strFlag.equals("N")) {
          throw new EJBException("流程标识有误！");
        }
        if (strFlag.equals("Y")) {

          // Free flow: only the item's next user, compared after trimming, sees the item.
          if (c_usrnum.equals(resultset.getString(18).trim())) {
            vct.add(resultset.getString(1));
            vct.add(resultset.getString(2));
            vct.add(resultset.getString(3));
            vct.add(resultset.getString(4));
            vct.add(resultset.getString(5));
            vct.add(resultset.getString(6));
            vct.add(resultset.getString(7));
            vct.add(resultset.getString(8));
            vct.add(resultset.getString(9));
            vct.add(resultset.getString(10));
            vct.add(resultset.getString(11));
            vct.add(resultset.getString(12));
            vct.add(resultset.getString(13));
            vct.add(resultset.getString(14));
            vct.add(resultset.getString(15));
            vct.add(resultset.getString(16));
            vct.add(resultset.getString(17));
            vct.add(resultset.getString(18));
            vct.add(resultset.getString(19));
            vct.add(resultset.getString(20));
            vct.add(resultset.getString(21));
            vct.add(resultset.getString(22));
            vct.add(resultset.getString(23));
            vct.add(resultset.getString(24));
            vct.add(resultset.getString(25));
            vct.add(resultset.getString(26));
          }
        } else {

          // For example, c_flwtchusr "u1;a,b;g1" becomes ",u1,a,b,g1,", so users u1, a and b
          // match, and so does the id g1.
          if (strFlag.equals("N")) {
            // With "N" the user must be one of the ids in the trimmed c_flwtchusr, whose lists are
            // separated by ',' and ';'.
            if (("," + resultset.getString(19).trim().replace(';', ',') + ",").indexOf("," + c_usrnum + ",") != -1) {
              vct.add(resultset.getString(1));
              vct.add(resultset.getString(2));
              vct.add(resultset.getString(3));
              vct.add(resultset.getString(4));
              vct.add(resultset.getString(5));
              vct.add(resultset.getString(6));
              vct.add(resultset.getString(7));
              vct.add(resultset.getString(8));
              vct.add(resultset.getString(9));
              vct.add(resultset.getString(10));
              vct.add(resultset.getString(11));
              vct.add(resultset.getString(12));
              vct.add(resultset.getString(13));
              vct.add(resultset.getString(14));
              vct.add(resultset.getString(15));
              vct.add(resultset.getString(16));
              vct.add(resultset.getString(17));
              vct.add(resultset.getString(18));
              vct.add(resultset.getString(19));
              vct.add(resultset.getString(20));
              vct.add(resultset.getString(21));
              vct.add(resultset.getString(22));
              vct.add(resultset.getString(23));
              vct.add(resultset.getString(24));
              vct.add(resultset.getString(25));
              vct.add(resultset.getString(26));
            }
          }
        }

      }
      cs.close();
      // The flow and the node come from the last row read, whether or not the user matched that
      // row.
      if (strCurFlw == null) strCurFlw = "";
      if (strCurflwtchnum == null) strCurflwtchnum = "";
      if (strCurFlw.trim().equals("") || strCurflwtchnum.trim().equals("")) {
        vct.add("");
      } else {

        Vector vctTmp = getOperaterArea(tenantID, strCurFlw, strCurflwtchnum);
        if (vctTmp.size() == 0) {
          throw new EJBException("在流程表中找不到当前的环节！" + strCurFlw + strCurflwtchnum);
        } else {
          vct.add(vctTmp.get(0));
        }
      }
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->getCurBnsPrp,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getCurBnsPrp", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getCurBnsPrp", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
    return vct;
  }

  /**
   * Finds the item of the document, then the trimmed c_flwoprflddes of its current node; at both
   * steps the last row wins. Returns "" when no item exists.
   */
  public String getFlwOprFldDes(String tenantID, String c_innnam, String c_usrnum) {
    Connection connectionCommon = null;
    ResultSet resultset = null;
    String sql = "";
    String c_flwoprflddes = "";
    PreparedStatement cs = null;
    try {
      if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
      connectionCommon = manager.getConnection("enter", tenantID);

      String c_flwnum = "";
      String c_flwtchnum = "";
      sql =
        "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_innnam);
      resultset = cs.executeQuery();
      while (resultset.next()) {
        c_flwnum = resultset.getString("c_flwnum"); //流程号
        c_flwtchnum = resultset.getString("c_flwtchnum"); //当前环节
      }
      if (c_flwnum.equals(""))
        return "";
      sql =
        "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_flwnum);
      cs.setString(2, c_flwtchnum);
      resultset = cs.executeQuery();
      while (resultset.next()) {
        c_flwoprflddes = Utils.nullToSpace(resultset.getString("c_flwoprflddes")).trim();
      }
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->getFlwOprFldDes,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getFlwOprFldDes", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)
          manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getFlwOprFldDes", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
    return c_flwoprflddes;
  }

  /**
   * Records one user's action on a node. With dirrevlbl "1" every row of the node is reset first.
   * Then the user's own flag for the direction is set, and setOthUsrSta spreads it to "S" rows.
   * Direction "S" is handled only with "1", where it sets the back flag. Finally the reason,
   * c_protra and the time are written on the user's row.
   */
  public void setUsrSta(String tenantID, String c_curbnsnum, String c_flwnum, String c_flwtchnum, String c_usrnum, String c_freflwlbl, String c_flwdir, String c_bnsBakRsn, String c_protra, String dirrevlbl) {
    Connection connectionCommon = null;
    String sql = "";
    PreparedStatement cs = null;

    try {

      if (dirrevlbl.equals("1")) {
        if (c_flwdir.equals("F")) {//如正向
          updateWrkflwcurstaAll(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum);
          updateWrkflwcurstaSelf_Fwd(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        } else if (c_flwdir.equals("B")) { //如反向
          updateWrkflwcurstaAll(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum);
          updateWrkflwcurstaSelf_Bck(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        } else if (c_flwdir.equals("S")) {
          updateWrkflwcurstaAll(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum);
          updateWrkflwcurstaSelf_Bck(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        }
      } else {
        if (c_flwdir.equals("F")) {//如正向
          updateWrkflwcurstaSelf_Fwd(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        } else if (c_flwdir.equals("B")) { //如反向
          updateWrkflwcurstaSelf_Bck(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        }
      }
      //更新当前用户
      if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
      // The tenant default is applied only here, after the helper calls, which apply it
      // themselves.
      connectionCommon = manager.getConnection("enter", tenantID);
      sql = "  update c_wrkflwcursta set c_bnsbakrsn = ?,c_protra = ?,c_subtim = ? where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";
      cs = connectionCommon.prepareStatement(sql);
      Timestamp time = new Timestamp(new Date().getTime());
      time.setNanos(0);
      cs.setString(1, c_bnsBakRsn);
      cs.setString(2, c_protra);
      cs.setTimestamp(3, time);
      cs.setString(4, c_curbnsnum);
      cs.setString(5, c_flwnum);
      cs.setString(6, c_flwtchnum);
      cs.setString(7, c_usrnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->setUsrSta,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "setUsrSta", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "setUsrSta", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }


  // Copies the current-business rows into ts_wrkflwcurbnsarc and the related message log rows into c_wrkflwmsgarc, then deletes both.
  public void rcmAll(String tenantID, String c_curbnsnum, String c_flwnum, String c_innnam) {
    // With an empty c_curbnsnum, the item and flow are looked up by c_innnam, and the last row
    // wins. If no row is found and no flow was given, the call stops with an error. Message rows
    // keep their c_msgnum, and c_wrkflwcursta is left as it is.
    Connection connectionCommon = null;
    ResultSet resultset = null;
    String sql = "";
    PreparedStatement cs = null;

    try {

      if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
      connectionCommon = manager.getConnection("enter", tenantID);
      sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
      cs = connectionCommon.prepareStatement(sql);
      if (c_curbnsnum.equals("")) {
        cs.setString(1, c_innnam);
        resultset = cs.executeQuery();
        while (resultset.next()) {
          c_curbnsnum = resultset.getString("c_curbnsnum"); //当前业务
          c_flwnum = resultset.getString("c_flwnum"); //流程号
        }
        if (c_flwnum.equals(""))
          throw new EJBException("该记录找不到");
      }

      sql =
        "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_curbnsnum = ? and c_flwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      resultset = cs.executeQuery();

      // Each item row is copied column by column, with c_creday passed as a timestamp. The
      // originals are deleted only after the loop.
      while (resultset.next()) {
        sql =
          "  insert into ts_wrkflwcurbnsarc(c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        cs = connectionCommon.prepareStatement(sql);
        cs.setString(1, resultset.getString(1));
        cs.setString(2, resultset.getString(2));
        cs.setString(3, resultset.getString(3));
        cs.setString(4, resultset.getString(4));
        cs.setString(5, resultset.getString(5));
        cs.setString(6, resultset.getString(6));
        cs.setString(7, resultset.getString(7));
        cs.setString(8, resultset.getString(8));
        cs.setString(9, resultset.getString(9));
        cs.setString(10, resultset.getString(10));
        cs.setString(11, resultset.getString(11));
        cs.setString(12, resultset.getString(12));
        cs.setString(13, resultset.getString(13));
        cs.setString(14, resultset.getString(14));
        cs.setString(15, resultset.getString(15));
        cs.setString(16, resultset.getString(16));
        cs.setString(17, resultset.getString(17));
        cs.setString(18, resultset.getString(18));
        cs.setString(19, resultset.getString(19));
        cs.setString(20, resultset.getString(20));
        cs.setString(21, resultset.getString(21));
        cs.setString(22, resultset.getString(22));
        cs.setString(23, resultset.getString(23));
        cs.setString(24, resultset.getString(24));
        cs.setTimestamp(25, resultset.getTimestamp(25));
        cs.setString(26, resultset.getString(26));
        cs.executeUpdate();
      }
      sql = "delete from ts_wrkflwcurbns where c_curbnsnum = ? and c_flwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      cs.executeUpdate();

      sql = "select c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday from c_wrkflwmsglog where c_curbnsnum = ? and c_wrkflwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      resultset = cs.executeQuery();
      while (resultset.next()) {
        sql = "insert into c_wrkflwmsgarc(c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday) values(?,?,?,?,?,?,?,?,?,?)";
        cs = connectionCommon.prepareStatement(sql);
        cs.setString(1, resultset.getString(1));
        cs.setString(2, resultset.getString(2));
        cs.setString(3, resultset.getString(3));
        cs.setString(4, resultset.getString(4));
        cs.setString(5, resultset.getString(5));
        cs.setString(6, resultset.getString(6));
        cs.setString(7, resultset.getString(7));
        cs.setString(8, resultset.getString(8));
        cs.setString(9, resultset.getString(9));
        cs.setTimestamp(10, resultset.getTimestamp(10));
        cs.executeUpdate();
      }
      sql = "delete from c_wrkflwmsglog where c_curbnsnum = ? and c_wrkflwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->rcmAll,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "rcmAll", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "rcmAll", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }


	/**
	 * Resets every state row of the node to 'N' for forward, back and sent. Resetting the sent
	 * flag makes bnsFlwReaTimCtr notify those users again.
	 */
	private void updateWrkflwcurstaAll(String tenantID, String curbnsnum,
			String flwnum, String flwtchnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  update c_wrkflwcursta set c_curstafwd = 'N',"
					+ "c_curstabck = 'N',"
					+ "c_msgsndlbl = 'N' where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);

			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->updateWrkflwcurstaAll,"
							+ "sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "updateWrkflwcurstaAll", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "updateWrkflwcurstaAll", e
								.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Marks only the given user's rows at the node: forward 'Y' and back 'N'.
	 */
	private void updateWrkflwcurstaSelf_Fwd(String tenantID, String curbnsnum,
			String flwnum, String flwtchnum, String usrnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  update c_wrkflwcursta set c_curstabck = 'N',c_curstafwd = 'Y'"
					+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);
			cs.setString(4, usrnum);

			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->updateWrkflwcurstaSelf_Fwd,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "updateWrkflwcurstaSelf_Fwd", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "updateWrkflwcurstaSelf_Fwd", e
								.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * The mirror of updateWrkflwcurstaSelf_Fwd: forward 'N' and back 'Y' on the given user's rows.
	 */
	private void updateWrkflwcurstaSelf_Bck(String tenantID, String curbnsnum,
			String flwnum, String flwtchnum, String usrnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  update c_wrkflwcursta set c_curstafwd = 'N', c_curstabck = 'Y'"
					+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);
			cs.setString(4, usrnum);

			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->updateWrkflwcurstaSelf_Bck,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "updateWrkflwcurstaSelf_Bck", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "updateWrkflwcurstaSelf_Bck", e
								.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Forward only. If the acting user's row is an "S" row, every row of the same kind ("U" or
	 * "G") at the node is marked forward 'Y', so one member acting settles the rest. With "G"/"S"
	 * rows for a, b and c, a confirms and b and c are marked too. "A" rows and direction "B"
	 * change nothing.
	 */
	private void setOthUsrSta(String tenantID, String flwdir, String usrnum,
			String curbnsnum, String flwnum, String flwtchnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  select c_sernum, c_curbnsnum, c_flwnum, c_flwtchnum, c_curusr, "
					+ "c_usrorgrp, c_usractpla, c_grpactpla, c_curstafwd, c_curstabck, c_msgsndlbl, "
					+ "c_bnsBakRsn, c_protra, c_subtim from c_wrkflwcursta "
					+ "where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);
			cs.setString(4, usrnum);

			ResultSet resultset = cs.executeQuery();

			String c_usrorgrp = "";
			String c_usractpla = "";

			if (resultset.next()) {
				c_usrorgrp = resultset.getString("c_usrorgrp");
				c_usractpla = resultset.getString("c_usractpla");

				if ("F".equals(flwdir)) {
					if ("U".equals(c_usrorgrp)) {
						if ("S".equals(c_usractpla)) {
							sql = "  update c_wrkflwcursta set c_curstafwd = 'Y'"
									+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_usrorgrp = ?";

							cs.close();
							cs = connectionCommon.prepareStatement(sql);
							cs.setString(1, curbnsnum);
							cs.setString(2, flwnum);
							cs.setString(3, flwtchnum);
							cs.setString(4, "U");

							cs.executeUpdate();
						}
					} else if ("G".equals(c_usrorgrp)) {
						if ("S".equals(c_usractpla)) {
							sql = "  update c_wrkflwcursta set c_curstafwd = 'Y'"
									+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_usrorgrp = ?";

							cs.close();
							cs = connectionCommon.prepareStatement(sql);
							cs.setString(1, curbnsnum);
							cs.setString(2, flwnum);
							cs.setString(3, flwtchnum);
							cs.setString(4, "G");

							cs.executeUpdate();
						}
					}
				}
			}

			// The query statement is closed before an update takes its place, so this closes the
			// one left open.
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->setOthUsrSta"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "setOthUsrSta", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "setOthUsrSta", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * "F" returns the last child of the control node in c_sernum order whose two value-range
	 * columns are both null, or "" when there is none. "B" returns the node's parent. Any other
	 * method returns "".
	 */
	private String getNextOrPreviousByControl(String tenantID, String inFlwnum,
			String inFlwtchnum, String inMethod) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			String str_return = "";

			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			if (inMethod.equals("F")) {
				sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,"
						+ "c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
						+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
						+ "c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and "
						+ "c_flparwtchnum = ? order by c_sernum asc";

				PreparedStatement cs = connectionCommon.prepareStatement(sql);

				cs.setString(1, inFlwnum);
				cs.setString(2, inFlwtchnum);

				ResultSet resultset = cs.executeQuery();

				// the last child node without control values wins
				while (resultset.next()) {
					if (resultset.getString("c_flwctrvalrgt") == null
							&& resultset.getString("c_flwctrvallft") == null) {
						str_return = resultset.getString("c_flwtchnum");
					}
				}

				resultset.close();
				cs.close();
			} else if (inMethod.equals("B")) {
				sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,"
						+ "c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
						+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
						+ "c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and "
						+ "c_flwtchnum = ? order by c_sernum asc";

				PreparedStatement cs = connectionCommon.prepareStatement(sql);

				cs.setString(1, inFlwnum);
				cs.setString(2, inFlwtchnum);

				ResultSet resultset = cs.executeQuery();

				if (resultset.next()) {
					str_return = resultset.getString("c_flparwtchnum");
				}

				resultset.close();
				cs.close();
			}

			return str_return;
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->getSonNodeByFatherNode"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getSonNodeByFatherNode", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getSonNodeByFatherNode", e
								.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Two entries per child of inFather, in c_sernum order: its c_flwtchnum and its c_flwctrvar,
	 * which may be null.
	 */
	private Vector getSonNodeByFatherNode(String tenantID, String inFlwnum,
			String inFather) {
		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			Vector vector = new Vector();

			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
					+ "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
					+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,"
					+ "c_flwcreman,c_flwnot from ts_wrkflwtch "
					+ "where c_flwnum = ? and c_flparwtchnum = ? order by c_sernum asc";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, inFlwnum);
			cs.setString(2, inFather);

			ResultSet resultset = cs.executeQuery();

			while (resultset.next()) {
				vector.add(resultset.getString("c_flwtchnum"));
				vector.add(resultset.getString("c_flwctrvar"));
			}

			resultset.close();
			cs.close();

			return vector;
		} catch (Exception ex) {
			System.out
					.println("error sql in WeltaNexBean-->getSonNodeByFatherNode"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getSonNodeByFatherNode", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getSonNodeByFatherNode", e
								.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Collects c_flwoprflddes for each row of the node. getCurBnsPrp uses the first entry and
	 * treats an empty result as an error.
	 */
	private Vector getOperaterArea(String tenantID, String inFlwnum,
			String inFlwCur) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			Vector vector = new Vector();

			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,"
					+ "c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
					+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
					+ "c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? "
					+ "order by c_sernum asc";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, inFlwnum);
			cs.setString(2, inFlwCur);

			ResultSet resultset = cs.executeQuery();

			while (resultset.next()) {
				vector.add(resultset.getString("c_flwoprflddes"));
			}

			resultset.close();
			cs.close();

			return vector;
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->getOperaterArea"
					+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getOperaterArea", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log
						.writeLog("ERROR", strCommonIP, strCommonUser,
								"WeltaNexBean", "getOperaterArea", e
										.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Same pair layout as getSonNodeByFatherNode, but each pair holds the parent node number and
	 * the control variable of the row for inSon. A node normally yields one pair (size 2), and
	 * none gives an empty vector.
	 */
	private Vector getFatherNodeBySonNode(String tenantID, String inFlwnum,
			String inSon) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			Vector vector = new Vector();

			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,"
					+ "c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,"
					+ "c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? "
					+ "and c_flwtchnum = ? order by c_sernum asc";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, inFlwnum);
			cs.setString(2, inSon);

			ResultSet resultset = cs.executeQuery();

			while (resultset.next()) {
				// getNxtTch tests this second entry for null to tell a node that has a c_flwctrvar
				// from one that does not.
				vector.add(resultset.getString("c_flparwtchnum"));
				vector.add(resultset.getString("c_flwctrvar"));
			}

			resultset.close();
			cs.close();

			return vector;
		} catch (Exception ex) {
			System.out
					.println("error sql in WeltaNexBean-->getFatherNodeBySonNode"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getFatherNodeBySonNode", ex.getMessage());

			throw new EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getFatherNodeBySonNode", e
								.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}


    /**
     * 判断流程中的该结点是否为控制结点（c_flwtchtyp 为 Y）
     *
     * @param strCurFlwnum 流程ID号
     * @param strCurFlwtchnum 结点号
     */
    private boolean isControlNode(String strOpTenantID, String strCurFlwnum, String strCurFlwtchnum) {
        // True only when c_flwtchtyp of the node's first row is exactly "Y". A missing row throws,
        // and the error is logged and rethrown as an internal error.
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
                    + "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,"
                    + "c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,"
                    + "c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot"
                    + " from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            cs.setString(2, strCurFlwtchnum);
            ResultSet resultset = cs.executeQuery();
            if (!resultset.next()) {
                throw new EJBException("isControlNote\u51fd\u6570\u91cc\uff0c\u6ca1\u6709\u627e\u5230\u8bb0\u5f55");
            }
            if ("Y".equals(resultset.getString("c_flwtchtyp"))) {
                resultset.close();
                cs.close();
                return true;
            } else {
                resultset.close();
                cs.close();
                return false;
            }
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->isControlNode,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isControlNode", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isControlNode", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 按父结点的条件值，取该结点下取值范围符合的第一个分支结点
     *
     * @param strCurFlwnum 流程ID号
     * @param strCurFlwtchnum 结点号
     */
    private String getNodeByValue(String strOpTenantID, String strCurFlwnum, String strCurFlwtchnum) {
        // Picks a control node's branch. The value is the control node's own c_flwctrvar read as
        // an integer, and the first child in c_sernum order with c_flwctrvallft <= value <
        // c_flwctrvalrgt wins. With value 5 and children [0,3) and [3,10), the second is chosen;
        // value 10 finds none and throws.
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            // 取父结点的条件值
            Vector vctTmp = getFatherNodeBySonNode(strOpTenantID, strCurFlwnum, strCurFlwtchnum);
            String inCurValue = "";
            if (vctTmp.size() == 0) {
                throw new EJBException("getNoteByValue\u4e2d\u627e\u4e0d\u5230\u8bb0\u5f55");
            }
            inCurValue = vctTmp.get(1).toString().trim();
            Vector vctReturn = new Vector();
            String str_Return = "";
            strSql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
                    + "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,"
                    + "c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,"
                    + "c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,"
                    + "c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flparwtchnum = ? "
                    + "order by c_sernum asc";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            cs.setString(2, strCurFlwtchnum);
            ResultSet resultset = cs.executeQuery();
            while (resultset.next()) {
                // getInt gives 0 for SQL NULL, so a child with no range becomes [0,0) and never
                // matches here. That child is the one getNextOrPreviousByControl picks instead.
                int intMax = resultset.getInt("c_flwctrvalrgt");
                int intMin = resultset.getInt("c_flwctrvallft");
                // A value that is not an integer throws NumberFormatException, which is logged and
                // rethrown.
                if (Integer.parseInt(inCurValue) >= intMin && Integer.parseInt(inCurValue) < intMax) {
                    vctReturn.add(resultset.getString("c_flwtchnum"));
                    str_Return = resultset.getString("c_flwtchnum");
                    // 只取第一个符合的分支
                    break;
                }
            }
            if (vctReturn.size() == 0) {
                throw new EJBException("getNoteByValue\u51fd\u6570\u91cc\uff0c\u6ca1\u6709\u627e\u5230\u5206\u652f\u8bb0\u5f55");
            }
            resultset.close();
            cs.close();
            return str_Return;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getNodeByValue,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getNodeByValue", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getNodeByValue", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 判断该流程定义是否正在流转中(在当前流程种子表或流程种子表中有使用)
     *
     * @param strOpTenantID 租户ID，为空时使用DBA
     * @param strCurFlwnum 流程ID
     * @return [类型][取值 0：没有被使用；2：在当前流程种子表中有使用；1：在流程种子表中有使用]
     */
    public String isUseInCurbns(String strOpTenantID, String strCurFlwnum) {
        // Use in the archive gives "1" and use in the running table gives "2". The running table
        // is checked last, so "2" wins when both apply.
        String str_Return = "0";
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,"
                    + "c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,"
                    + "c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,"
                    + "c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,"
                    + "c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not "
                    + "from ts_wrkflwcurbnsarc where c_flwnum = ?";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            ResultSet resultset = cs.executeQuery();
            if (resultset.next()) {
                str_Return = "1";
            }
            resultset.close();
            cs.close();
            strSql = "  select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,"
                    + "c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,"
                    + "c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,"
                    + "c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,"
                    + "c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not "
                    + "from ts_wrkflwcurbns where c_flwnum = ?";
            cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            resultset = cs.executeQuery();
            if (resultset.next()) {
                str_Return = "2";
            }
            resultset.close();
            cs.close();
            return str_Return;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->isUseInCurbns,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isUseInCurbns", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isUseInCurbns", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该用户的所有现存流程种子表
     *
     * @param strOpTenantID dba
     * @param strUser 用户
     * @return 每条记录依次为流水号、名称、内部名称、创建日期、流程号
     */
    public Vector getAllBnsByUser(String strOpTenantID, String strUser) {
        // Five entries per fixed-flow item the user created, newest first; free-flow items are
        // left out. While the system is online, an empty tenant is passed on unchanged.
        Connection con = null;
        Vector vctReturn = new Vector();
        String strSql = "";
        if (!EntSys.getSysOnline()) {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
        }
        try {
            con = manager.getConnection("enter", strOpTenantID);
            strSql = "SELECT * FROM ts_wrkflwcurbns  where  c_creman=? and c_freflwlbl='N' order by c_creday desc";
            PreparedStatement pstmt = con.prepareStatement(strSql);
            pstmt.setString(1, strUser);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                vctReturn.add(rs.getString("c_curbnsnum"));
                vctReturn.add(rs.getString("c_curbnsnam"));
                vctReturn.add(rs.getString("c_innnam"));
                vctReturn.add(rs.getString("c_creday"));
                vctReturn.add(rs.getString("c_flwnum"));
            }
            rs.close();
            pstmt.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsByUser,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsByUser", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (con != null) {
                    manager.freeConnection("enter" + strOpTenantID, con);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsByUser", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该用户的所有已归档流程种子表
     *
     * @param strOpTenantID dba
     * @param strUser 用户
     * @return 每条记录依次为流水号、名称、内部名称、创建日期
     */
    public Vector getAllBnsArcByUser(String strOpTenantID, String strUser) {
        // Four entries per archived item of the creator, newest first, with the same online rule
        // for the tenant.
        Connection conTmp = null;
        Vector vctReturn = new Vector();
        String strSql = "";
        if (!EntSys.getSysOnline()) {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
        }
        try {
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "SELECT * FROM ts_wrkflwcurbnsarc where c_creman=? order by c_creday desc";
            PreparedStatement pstmt = conTmp.prepareStatement(strSql);
            pstmt.setString(1, strUser);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                vctReturn.add(rs.getString("c_curbnsnum"));
                vctReturn.add(rs.getString("c_curbnsnam"));
                vctReturn.add(rs.getString("c_innnam"));
                vctReturn.add(rs.getString("c_creday"));
            }
            rs.close();
            pstmt.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsArcByUser,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsArcByUser", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsArcByUser", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该种子表所有的流转历史记录
     *
     * @param strOpTenantID dba
     * @param strBnsnum 种子流水号
     * @return 每条记录依次为 c_wrkflwcursta 中所查询的14个字段
     */
    public Vector getAllBnsStaByBnsnum(String strOpTenantID, String strBnsnum) {
        // strBnsnum is bound as an integer, so non-numeric input throws NumberFormatException.
        // c_curbnsnum is read back as an integer too, so "00012" comes back as "12". There are 14
        // entries per row, in c_subtim order.
        Vector vctReturn = new Vector();
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,"
                    + "c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,"
                    + "c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta "
                    + "where c_curbnsnum= ? order by c_subtim";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setInt(1, Integer.parseInt(strBnsnum));
            ResultSet resultset = cs.executeQuery();
            while (resultset.next()) {
                vctReturn.add(resultset.getString("c_sernum"));
                vctReturn.add(String.valueOf(resultset.getInt("c_curbnsnum")));
                vctReturn.add(resultset.getString("c_flwnum"));
                vctReturn.add(resultset.getString("c_flwtchnum"));
                vctReturn.add(resultset.getString("c_curusr"));
                vctReturn.add(resultset.getString("c_usrorgrp"));
                vctReturn.add(resultset.getString("c_usractpla"));
                vctReturn.add(resultset.getString("c_grpactpla"));
                vctReturn.add(resultset.getString("c_curstafwd"));
                vctReturn.add(resultset.getString("c_curstabck"));
                vctReturn.add(resultset.getString("c_msgsndlbl"));
                vctReturn.add(resultset.getString("c_bnsBakRsn"));
                vctReturn.add(resultset.getString("c_protra"));
                vctReturn.add(resultset.getString("c_subtim"));
            }
            resultset.close();
            cs.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsStaByBnsnum,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaByBnsnum", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaByBnsnum", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该种子表所有已归档的流转历史记录
     *
     * @param strOpTenantID dba
     * @param strBnsnum 种子流水号
     * @return 每条记录依次为 c_wrkflwstaarc 中所查询的14个字段
     */
    public Vector getAllBnsStaArcByBnsnum(String strOpTenantID, String strBnsnum) {
        // Unlike getAllBnsStaByBnsnum, the number is bound and returned as text, unchanged.
        Vector vctReturn = new Vector();
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,"
                    + "c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,"
                    + "c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwstaarc "
                    + "where c_curbnsnum= ? order by c_subtim";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strBnsnum);
            ResultSet resultset = cs.executeQuery();
            while (resultset.next()) {
                vctReturn.add(resultset.getString("c_sernum"));
                vctReturn.add(resultset.getString("c_curbnsnum"));
                vctReturn.add(resultset.getString("c_flwnum"));
                vctReturn.add(resultset.getString("c_flwtchnum"));
                vctReturn.add(resultset.getString("c_curusr"));
                vctReturn.add(resultset.getString("c_usrorgrp"));
                vctReturn.add(resultset.getString("c_usractpla"));
                vctReturn.add(resultset.getString("c_grpactpla"));
                vctReturn.add(resultset.getString("c_curstafwd"));
                vctReturn.add(resultset.getString("c_curstabck"));
                vctReturn.add(resultset.getString("c_msgsndlbl"));
                vctReturn.add(resultset.getString("c_bnsBakRsn"));
                vctReturn.add(resultset.getString("c_protra"));
                vctReturn.add(resultset.getString("c_subtim"));
            }
            resultset.close();
            cs.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsStaArcByBnsnum,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaArcByBnsnum", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaArcByBnsnum", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }


	// 查询用户已归档的业务，每条记录依次放入业务编号、业务名称、内部编号、创建日期
	public Vector getAllBnsfinishedByUser(String tenantID, String inUser) {
		// Joins the user's archived state rows with archived items, four entries per match. An
		// item the user handled at several nodes appears once per state row.
		Vector vct = new Vector();
		Connection connectionCommon = null;
		String sql = "";
		if (!EntSys.getSysOnline() && (tenantID == null || tenantID.equals(""))) {
			tenantID = "DBA";
		}
		try {
			connectionCommon = manager.getConnection("enter", tenantID);
			sql = "SELECT B.c_curbnsnum c_curbnsnum,B.c_curbnsnam c_curbnsnam,B.c_innnam c_innnam,B.c_creday c_creday "
					+ "FROM c_wrkflwstaarc as A,ts_wrkflwcurbnsarc as B where c_curusr =?" + " and  A.c_curbnsnum=B.c_curbnsnum order by c_creday desc";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, inUser);
			ResultSet resultset = cs.executeQuery();
			while (resultset.next()) {
				vct.add(resultset.getString("c_curbnsnum"));
				vct.add(resultset.getString("c_curbnsnam"));
				vct.add(resultset.getString("c_innnam"));
				vct.add(resultset.getString("c_creday"));
			}
			resultset.close();
			cs.close();
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->getAllBnsfinishedByUser,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsfinishedByUser", ex.getMessage());
			throw new EJBException(new Date() + ";03;内部错误;" + ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID, connectionCommon);
				}
			} catch (Exception e1) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsfinishedByUser", e1.getMessage());
				throw new EJBException(e1.getMessage());
			}
		}
		return vct;
	}

	// 判断流程视图中是否有值
	public String isFilEntFlw(String tenantID, String c_innnam) {
		// Returns "N" when no running item has the document and "Y" otherwise; the early return
		// still runs the finally.
		Connection connectionCommon = null;
		PreparedStatement cs = null;
		ResultSet rs = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);
			sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,"
					+ "c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,"
					+ "c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
			cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, c_innnam);
			rs = cs.executeQuery();
			if (!rs.next()) {
				return "N";
			}
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->isFilEntFlw,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlw", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID, connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlw", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return "Y";
	}

	// 判断流程视图归档中是否有值
	public String isFilEntFlwAcc(String tenantID, String c_innnam) {
		// The same test against the archive table.
		Connection connectionCommon = null;
		ResultSet resultset = null;
		PreparedStatement cs = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);
			sql = "select c_innnam from ts_wrkflwcurbnsarc where c_innnam = ?";
			cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, c_innnam);
			resultset = cs.executeQuery();
			if (!resultset.next()) {
				return "N";
			}
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->isFilEntFlwAcc,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlwAcc", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (resultset != null) {
					resultset.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID, connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlwAcc", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return "Y";
	}

	// 按操作类型调用存储过程维护流程的业务单据
	public boolean modbtwwrkflwOperate(String dbURL, String action, String sernum, String modnum, String relmodnum, String clshnum, String evtnum, String evtnam,
			String flwtchmsg, String flwtchusr, String wrkflwnum, String opnmodlbl, String flwnot, String ex1, String ex2, String ex3, String ex4, String ex5,
			String ex6) {
		// Passes 18 arguments to entsp_tsmodbtwwrkflw, in the dbo schema for ASE or for another
		// type with a non-empty dbURL, and in DBA otherwise. Any error is logged and gives false;
		// errors while freeing the connection are only logged.
		Connection connSys = null;
		try {
			connSys = manager.getConnection("enter", dbURL);
			String str = "0";
			if ("ASE".equals(strDbname)) {
				str = "1";
			} else if ("ASA".equals(strDbname)) {
				str = "0";
			} else {
				if (!"".equals(dbURL)) {
					str = "1";
				} else {
					str = "0";
				}
			}
			CallableStatement call = null;
			if (str.equals("1")) {
				call = connSys.prepareCall("{call dbo.entsp_tsmodbtwwrkflw(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				call = connSys.prepareCall("{call DBA.entsp_tsmodbtwwrkflw(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			call.setString(1, action);
			call.setString(2, sernum);
			call.setString(3, modnum);
			call.setString(4, relmodnum);
			call.setString(5, clshnum);
			call.setString(6, evtnum);
			call.setString(7, evtnam);
			call.setString(8, flwtchmsg);
			call.setString(9, flwtchusr);
			call.setString(10, wrkflwnum);
			call.setString(11, opnmodlbl);
			call.setString(12, flwnot);
			call.setString(13, ex1);
			call.setString(14, ex2);
			call.setString(15, ex3);
			call.setString(16, ex4);
			call.setString(17, ex5);
			call.setString(18, ex6);
			call.executeUpdate();
			call.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwOperate", ex.getMessage());
			return false;
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + dbURL, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwOperate", ex.getMessage());
			}
		}
		return true;
	}

	// 查询所有的业务单据流程
	public ArrayList modbtwwrkflwFindAll(String tenantID) {
		// One 17-entry list per row, holding the first 17 columns in table order. Errors are
		// logged, and the rows read so far are returned.
		ArrayList list = new ArrayList();
		Connection connSys = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			sql = "select * from ts_modbtwwrkflw";
			PreparedStatement call = connSys.prepareStatement(sql);
			ResultSet rs = call.executeQuery();
			while (rs.next()) {
				ArrayList a1 = new ArrayList();
				a1.add(rs.getString(1));
				a1.add(rs.getString(2));
				a1.add(rs.getString(3));
				a1.add(rs.getString(4));
				a1.add(rs.getString(5));
				a1.add(rs.getString(6));
				a1.add(rs.getString(7));
				a1.add(rs.getString(8));
				a1.add(rs.getString(9));
				a1.add(rs.getString(10));
				a1.add(rs.getString(11));
				a1.add(rs.getString(12));
				a1.add(rs.getString(13));
				a1.add(rs.getString(14));
				a1.add(rs.getString(15));
				a1.add(rs.getString(16));
				a1.add(rs.getString(17));
				list.add(a1);
			}
			call.close();
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->modbtwwrkflwFindAll,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindAll", ex.getMessage());
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + tenantID, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindAll", ex.getMessage());
			}
		}
		return list;
	}

	/**
	 *
	 * 根据模块编号和单据号查找流程实例的内部编号，先查当前流程表，查不到再查归档表
	 *
	 */

	public String getDocNumByModIDAndBill(String tenantID, String modid, String bill1, String bill2, String bill3) {
		// Each bill value must occur somewhere in c_nesstrtch. The pattern is built in SQL with
		// '+', so an empty bill matches any text. Returns the first match's trimmed c_innnam, or
		// "" when neither table matches or an error occurs.
		String strReturn = "";
		Connection connSys = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			sql = "SELECT c_innnam FROM ts_wrkflwcurbns  where c_flwnummai=? and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%'";
			PreparedStatement call = connSys.prepareStatement(sql);
			call.setString(1, modid);
			call.setString(2, bill1);
			call.setString(3, bill2);
			call.setString(4, bill3);
			ResultSet rs = call.executeQuery();
			while (rs.next()) {
				strReturn = rs.getString(1).trim();
				break;
			}
			call.close();
			if (strReturn == null || strReturn.trim().equals("")) {
				sql = "SELECT c_innnam FROM ts_wrkflwcurbnsarc where c_flwnummai=? and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%'";
				call = connSys.prepareStatement(sql);
				call.setString(1, modid);
				call.setString(2, bill1);
				call.setString(3, bill2);
				call.setString(4, bill3);
				ResultSet rsIn = call.executeQuery();
				while (rsIn.next()) {
					strReturn = rsIn.getString(1).trim();
					break;
				}
				call.close();
				rsIn.close();
			}
			rs.close();
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->getDocNumByModIDAndBill,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getDocNumByModIDAndBill", ex.getMessage());
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + tenantID, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getDocNumByModIDAndBill", ex.getMessage());
			}
		}
		return strReturn;
	}

	// 根据序列号查询唯一的一个业务单据流程
	public ArrayList modbtwwrkflwFindOne(String tenantID, String sernum) {
		// Same layout as modbtwwrkflwFindAll, filtered by c_sernum.
		ArrayList list = new ArrayList();
		Connection connSys = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			sql = "select * from ts_modbtwwrkflw where c_sernum=?";
			PreparedStatement call = connSys.prepareStatement(sql);
			call.setString(1, sernum);
			ResultSet rs = call.executeQuery();
			while (rs.next()) {
				ArrayList a1 = new ArrayList();
				a1.add(rs.getString(1));
				a1.add(rs.getString(2));
				a1.add(rs.getString(3));
				a1.add(rs.getString(4));
				a1.add(rs.getString(5));
				a1.add(rs.getString(6));
				a1.add(rs.getString(7));
				a1.add(rs.getString(8));
				a1.add(rs.getString(9));
				a1.add(rs.getString(10));
				a1.add(rs.getString(11));
				a1.add(rs.getString(12));
				a1.add(rs.getString(13));
				a1.add(rs.getString(14));
				a1.add(rs.getString(15));
				a1.add(rs.getString(16));
				a1.add(rs.getString(17));
				list.add(a1);
			}
			call.close();
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->modbtwwrkflwFindOne,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindOne", ex.getMessage());
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + tenantID, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindOne", ex.getMessage());
			}
		}
		return list;
	}


    	 /**
    	  * 响应变更模块的流程事件
    	  * msgrcv为接收消息的用户id列表（逗号分隔），为空时按流程配置取用户
    	  */
         public void excModBtwWrkFlw(final String dbURL,String usrnum,String usrnam,String modnum,
    		    		 String clsnum,String evtnum,String cndnum,String msgrcv,int sndflg){
     					 // Reacts to a module event. It builds a where-clause from the module's
     					 // ordering columns and the cndnum values. Then, for each configured row,
     					 // it either starts a workflow item for a new document or sends messages
     					 // to the interested users. sndflg 1 forces the message path. Errors are
     					 // logged and not rethrown.
     					 Connection connSys = null;
    	        try {
    	            
    	        	 connSys = manager.getConnection("enter", dbURL);
    	            DBManipulation1 dbmin = null;
    	            CallableStatement callmrk = null ;
    	            CallableStatement call=null;
    	            CallableStatement cs=null;
    	            
    	            String[] arraycndnum = null;
    	        	String strChange = "";
    	        	ResultSet rsmrk=null;
    	        	ResultSet rs =null;
    	        	String[] arrayCol=null;
    	        	String strCol="";
    	        	String strDocID="";
	            	 ModSesBean modSes = new ModSesBean();
	            	modSes.setService(dbURL,strCommonIP,strCommonUser);
	            	 DocInfSesBean docInfSes = new DocInfSesBean();
	            	docInfSes.setService(dbURL,strCommonIP,strCommonUser);
	            	msgSesEJB = new MsgSesEJBBean();
		            msgSesEJB.setService(dbURL,strCommonIP,strCommonUser);
		            usrPrmSes = new UsrPrmSesEJBBean();
	            	usrPrmSes.setService(dbURL,strCommonIP,strCommonUser);
							  
					// Entry 2 is the module name. An empty answer is logged, and get(2) then
					// throws, ending the method through the catch.
					Vector vctModCst = new Vector(modSes.getOneModCst(dbURL, modnum));
    	        	String strModnam="";
    	        	if (vctModCst==null ||vctModCst.size()==0){
    	        		log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","取不到模块的名称，模块id=" + modnum);
    	        	}
    	        	strModnam= vctModCst.get(2).toString().trim();
    	        	int len=0;
    	        	String strOrdMrk ="";
					//查询组织排序标识
					if ("ASE".equals(strDbname) )
	        		{
						// Same choice of procedure form as creOneCurBns.
						callmrk = connSys.prepareCall("execute dbo.entsp_tsmoddspqry_findByordmark '" +
						String.valueOf(modnum).replace("'", "''") + "'" );
	        		}
					else if ("ASA".equals(strDbname))
					{
						callmrk = connSys.prepareCall("{call DBA.entsp_tsmoddspqry_findByordmark(?)}");
						callmrk.setString(1,modnum);
					}
					else if (!"".equals(dbURL) )
	        		{
						callmrk = connSys.prepareCall("execute dbo.entsp_tsmoddspqry_findByordmark '"+String.valueOf(modnum).replace("'", "''")+"'" );
	        		}
					else
					{
						callmrk = connSys.prepareCall("{call DBA.entsp_tsmoddspqry_findByordmark(?)}");
						callmrk.setString(1,modnum);
					}
						rsmrk = callmrk.executeQuery();
						
					String strSelectWhere="";String strTableName="";
					
					// Each ordering row gives a label (column 7), the table (column 4, where the
					// last row wins) and a column (column 5); len counts the rows.
					while (rsmrk.next()){
						
						len=len+1;
						if (strOrdMrk.equals(""))
    	        			strOrdMrk=rsmrk.getString(7);
    	        		else
    	        			strOrdMrk=strOrdMrk+","+rsmrk.getString(7);
    	        		strTableName=rsmrk.getString(4).trim();
    	        		if (strCol.equals(""))
    	        			strCol=rsmrk.getString(5);
    	        		else
    	        			strCol=strCol+","+rsmrk.getString(5);	        			
					}
					callmrk.close();
					// cndnum lists the values for those columns in order. A count mismatch is only
					// logged, and fewer values than columns makes the loops below throw.
					arraycndnum = cndnum.split(",");
    	        	if (arraycndnum.length!=len)	        		
    	        		log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","输入条件有误！");
    	        	arrayCol=strCol.split(",");
    	        	//按排序标识的列和输入条件拼接查询条件
    	        	for (int k=0;k<len;k++){
    	        		// For example, table T, columns a and b, and cndnum "1,2" give "T.a='1'
    	        		// and T.b='2'", with single quotes in the values doubled.
    	        		if (strSelectWhere.equals(""))
    	        			strSelectWhere=strSelectWhere+strTableName+"."+arrayCol[k]+"='"+arraycndnum[k].replace("'", "''")+"'";
    	        		else
    	        			strSelectWhere=strSelectWhere+" and "+strTableName+"."+arrayCol[k]+"='"+arraycndnum[k].replace("'", "''")+"'";
    	        	}
    	        		if ("ASE".equals(strDbname) )
    	        		{
    	        		call=connSys.prepareCall("execute dbo.entsp_tsmodbtwwrkflw_findByModid '"+
    						String.valueOf(modnum).replace("'", "''")+"','"+String.valueOf(clsnum).replace("'", "''")+"','"+String.valueOf(evtnum).replace("'", "''")+"'");
    	        		}
    	        		else if ("ASA".equals(strDbname))
    	        		{
    	        			call=connSys.prepareCall("{call DBA.entsp_tsmodbtwwrkflw_findByModid(?,?,?)}");
    	        			call.setString(1,modnum);
    	        			call.setString(2,clsnum);
    	        			call.setString(3,evtnum);
    	        		}
    	        		else if (!"".equals(dbURL) )
    	        		{
    	        			call=connSys.prepareCall("execute dbo.entsp_tsmodbtwwrkflw_findByModid '"+
    							String.valueOf(modnum).replace("'", "''")+"','"+String.valueOf(clsnum).replace("'", "''")+"','"+String.valueOf(evtnum).replace("'", "''")+"'");
    	        		}
    	        		else
    	        		{
    	        			call=connSys.prepareCall("{call DBA.entsp_tsmodbtwwrkflw_findByModid(?,?,?)}");
    	        			call.setString(1,modnum);
    	        			call.setString(2,clsnum);
    	        			call.setString(3,evtnum);
    	        		}	        		
    	        		
    	        		rs=call.executeQuery();
    	        		while (rs.next())
    	        		{
    	        		// A row with a workflow number starts an item unless sndflg is 1. All
    	        		// other rows, and every row in mode 1, go to messaging.
    	        		if(sndflg!=1&&rs.getString("c_wrkflwnum")!=null&&!rs.getString("c_wrkflwnum").trim().equals("")){
						// strChange keeps the event's arguments joined by " ; " and is passed to
						// the new item.
						strChange=usrnum+" ; "+usrnam+" ; "+modnum+" ; "+clsnum
							+" ; "+evtnum+" ; "+cndnum+" ; "+msgrcv;
			            	String  filename="";
			            	String  strOrd ="";
			            	
			            	 String[] arraystrOrdMrk=strOrdMrk.split(",");
			               	for (int k1=0;k1<len;k1++){
									if (strOrd.equals(""))
										strOrd=strOrd+arraystrOrdMrk[k1]+"("+arraycndnum[k1]+")";
									else
										strOrd=strOrd+"、"+arraystrOrdMrk[k1]+"("+arraycndnum[k1]+")";
								}
							// For example, module name M, labels No and Date with values 1 and 2,
							// and event name Add give "M[No(1)、Date(2)]Add".
							filename=strModnam +"["+strOrd+"]"+rs.getString("c_evtnam");
			            	// The "nblc" relation gives the folder the new document is saved in.
			            	// An empty result is logged, and get(2) then throws.
			            	ArrayList list = usrPrmSes.getOArelationOne(dbURL, "nblc");
			            	if (list == null ||list.size()==0)
			            		log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","请先指定OA流程内部目录！");
			            	    strDocID=docInfSes.savDocInfNewFilEx(dbURL, "docinf", Utils.nullToSpace(String
			    							.valueOf(list.get(2))), filename, "tab", usrnum,rs.getString("c_wrkflwnum").trim(),"Y");
			            	
						   // c_not "备注" marks the item for bnsFlwReaTimCtr, which makes its first
						   // state rows on its next pass.
						   if ("ASE".equals(strDbname) )
		            		{
						cs=connSys.prepareCall("execute dbo.sp_add2 '"+filename.replace("'", "''")+"','"+rs.getString("c_wrkflwnum").trim().replace("'", "''")+"','F','N',"+
		            							   "'N','','','"+String.valueOf(modnum).replace("'", "''")+"','"+strSelectWhere.replace("'", "''")+"','"+strChange.replace("'", "''")+"','','','N','','"
		            							 +String.valueOf(strDocID).replace("'", "''")+"','"+String.valueOf(usrnum).replace("'", "''")+"','"+new Timestamp((new Date()).getTime())+"','备注'");
		            		}else if ("ASA".equals(strDbname))
		            		{
		            			cs=connSys.prepareCall("{call DBA.sp_add2(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
		            			cs.setString(1,filename);
		            			cs.setString(2,rs.getString("c_wrkflwnum").trim());
		            			cs.setString(3,"F");
		            			cs.setString(4,"N");
		            			cs.setString(5,"N");
		            			cs.setString(6,"");
		            			cs.setString(7,"");
		            			cs.setString(8,modnum);
		            			cs.setString(9,strSelectWhere);
		            			cs.setString(10,strChange);
		            			cs.setString(11,"");
		            			cs.setString(12,"");
		            			cs.setString(13,"N");
		            			cs.setString(14,"");
		            			cs.setString(15,strDocID);
		            			cs.setString(16,usrnum);
		            			cs.setTimestamp(17,new Timestamp((new Date()).getTime()));
								cs.setString(18,"备注");
								cs.setInt(19,0);
			            		        			            			            		
		            		}
		            		else if (!"".equals(dbURL) )
		            			{
		            			cs=connSys.prepareCall("execute dbo.sp_add2 '"+filename.replace("'", "''")+"','"+rs.getString("c_wrkflwnum").trim().replace("'", "''")+"','F','N',"+
		            					   "'N','','','"+String.valueOf(modnum).replace("'", "''")+"','"+strSelectWhere.replace("'", "''")+"','"+strChange.replace("'", "''")+"','','','N','','"
		            					 +String.valueOf(strDocID).replace("'", "''")+"','"+String.valueOf(usrnum).replace("'", "''")+"','"+new Timestamp((new Date()).getTime())+"','备注'");
		            			}else{
		            				 cs=connSys.prepareCall("{call DBA.sp_add2(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");	
		                 			cs.setString(1,filename);
		                			cs.setString(2,rs.getString("c_wrkflwnum").trim());
		                			cs.setString(3,"F");
		                			cs.setString(4,"N");
		                			cs.setString(5,"N");
		                			cs.setString(6,"");
		                			cs.setString(7,"");
		                			cs.setString(8,modnum);
		                			cs.setString(9,strSelectWhere);
		                			cs.setString(10,strChange);
		                			cs.setString(11,"");
		                			cs.setString(12,"");
		                			cs.setString(13,"N");
		                			cs.setString(14,"");
		                			cs.setString(15,strDocID);
		                			cs.setString(16,usrnum);
		                			cs.setTimestamp(17,new Timestamp((new Date()).getTime()));
		    						cs.setString(18,"备注");
		    						cs.setInt(19,0);
			            		        			            			
		            			}
						 
						// An update count of 0 is only logged.
						if(cs.executeUpdate()==0){
							log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","创建流程失败！");
							}
							cs.close();
	                     
					}
					else
					{
		String strMsg="";
		strMsg=usrnam +"在"+strModnam+"中"+rs.getString("c_evtnam")+"了 ";
		 String[] arraystrOrdMrk=strOrdMrk.split(",");
		 String strOrd ="";
		for (int k1=0;k1<len;k1++){
				if (strOrd.equals(""))
					strOrd=strOrd+arraystrOrdMrk[k1]+"("+arraycndnum[k1]+")";
				else
					strOrd=strOrd+"、"+arraystrOrdMrk[k1]+"("+arraycndnum[k1]+")";
			}
	    strMsg+=strOrd+","+
		rs.getString("c_flwtchmsg");
		String strUsr="";
		// Without msgrcv, the recipients are the row's c_flwtchusr plus every user with a
		// permission row for the class in tba_gooclsprm.
		if (null == msgrcv || msgrcv.trim().equals(""))
		{
			if (rs.getString("c_flwtchusr")==null)
				strUsr="";
			else
			strUsr=rs.getString("c_flwtchusr").trim();
		
			//查找出响应变更处理权限的用户
			dbmin = new DBManipulation1("usr", dbURL);
			String strSql = "select * from tba_gooclsprm where " +
									"c_clsnum='" + String.valueOf(clsnum).replace("'", "''") + "'";
			// The third column of each permission row is the user id.
			ArrayList al_Tmp = dbmin.execSQL(strSql, 4);
			for (int i=0;i<al_Tmp.size();i++){
				// An id already in the comma-separated list is skipped as a duplicate.
				if(("," + strUsr + ",").indexOf("," + ((ArrayList)al_Tmp.get(i)).get(2).toString().trim() + ",")==-1){
					if (strUsr.equals("")) 
						strUsr =((ArrayList)al_Tmp.get(i)).get(2).toString().trim();
					else
						strUsr =strUsr +","+((ArrayList)al_Tmp.get(i)).get(2).toString().trim();
					
				}
			}
			dbmin.disConnect();
		
	      }
	    	else	
	    		strUsr=msgrcv;
	    	// With no recipients the case is logged and the next configured row is handled.
	    	if ("".equals(strUsr))
	    	{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","没有发送的用户:产品类别：" + clsnum);
				continue;
	    	}
	    	String[] arraUsr=strUsr.split(",");
	    		for (int j=0;j<arraUsr.length;j++){
	    			    // With c_opnmodlbl "Y" the message links to c_relmodnum under the category
	    			    // "内部流程消息"; otherwise it is sent plain.
	    			    if ("Y".equals(rs.getString("c_opnmodlbl")))
	    			        msgSesEJB.msgSnd(dbURL,"L","S",usrnum, arraUsr[j], strMsg,
	    						rs.getString("c_relmodnum").trim() , "", "", "内部流程消息");
	    			    else
	    			        msgSesEJB.msgSnd(dbURL,"L","S",usrnum, arraUsr[j], strMsg,
	    						"" , "", "", "");
    			}
			}	    				
					 }
    	        		call.close();
    	   	} catch (Exception e) {
    	    	log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw",e.getMessage());
            
			} finally{
				try {
					if (connSys != null) {
						
						manager.freeConnection("enter"+dbURL,connSys);
						
					}
				} catch (Exception e) {
					log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw",e.getMessage());
				}
			}
    	    
        }
 
    /*
     * 定时线程读入消息提醒表，并启动各种清理工作流程的函数
     */
    
    public void TreadRun(String dbURL) {
    	
    	// Periodic housekeeping entry, where "enter" is treated as the default tenant "". Options
    	// are read first. isUserOnline, mblMsgCtr and awoke each run in their own try, so one
    	// failure does not stop the next. The log purges that follow have no try of their own, and
    	// an exception there skips the rest. Exceptions are printed, not rethrown.
    	if ("enter".equals(dbURL))
    		dbURL="";
        String FaxSoftFlg="";
        String stakeOutSoftUserFlag="";
        try {
            optSesEJB = new OptSesEJBBean();
            optSesEJB.setService(dbURL,strCommonIP,strCommonUser);
          msgSesEJB = new MsgSesEJBBean();
            msgSesEJB.setService(dbURL,strCommonIP,strCommonUser);
            // Tmptim is kept in the field. The FAXSOFTFLG and StakeOutSoftUserFlag options are
            // read from "DBA" whatever the tenant.
            Tmptim = optSesEJB.getOptVal(dbURL, "REATIMCTRITVTIM");
            FaxSoftFlg=optSesEJB.getOptVal("DBA","FAXSOFTFLG");
           if(FaxSoftFlg==null){
        	   FaxSoftFlg="N";
           }
           //物流单据删除的判断条件
           stakeOutSoftUserFlag=optSesEJB.getOptVal("DBA","StakeOutSoftUserFlag");
           // A missing flag counts as "N".
           if(stakeOutSoftUserFlag==null||stakeOutSoftUserFlag.trim().equals("")){
        	   stakeOutSoftUserFlag="N";
           }
           try{
            	//传真软件标志目前不触发任何处理
        	   if (FaxSoftFlg.trim().equals("Y"));
           
           }catch (Exception e) {
        	   System.out.println("WeltaNexBean-->TreadRun-->faxMsg:"+e.getMessage());
           }
           try{
        	   isUserOnline(dbURL);
           }catch (Exception e) {
        	   System.out.println("WeltaNexBean-->TreadRun-->msgSesEJB.isUserOnline:"+e.getMessage());
           }
           try{
        		msgSesEJB.mblMsgCtr(dbURL);
        	}catch (Exception e) {
        		System.out.println("WeltaNexBean-->TreadRun-->msgSesEJB.mblMsgCtr:"+e.getMessage());
        	}
           try{
        	   awoke(dbURL);
           	}catch (Exception e) {
        	   System.out.println("WeltaNexBean-->TreadRun-->awoke:"+e.getMessage());
           	}
           //邮件发送日志表和发送传真日志表的清理
           delMailLog();
           // delMailLog and delFaxLog run on every call but only act at their time of day.
           delFaxLog();
           if(stakeOutSoftUserFlag.trim().equals("Y")){
           		delStakeoutLog(dbURL);
           }
        } catch (RemoteException re) {
        	System.out.println("WeltaNexBean-->TreadRun-->wr/ee1:"+re.getMessage());
        } catch (Exception e) {
        	System.out.println("WeltaNexBean-->TreadRun-->wr/ee2:"+e.getMessage());
        } 
    }


  /**
   * isUserOnline
   * @param tenantID String
   */
  private boolean isUserOnline(String tenantID){
    // Signs out users who have been idle too long. The limit in seconds is MSGRCVITV plus
    // REATIMCTRITVTIM plus 10, so 60, 30 and 10 make 100. A user whose last activity plus the
    // limit lies before now is cleared from UserState, has their documents unlocked and gets an
    // exit logged. Always returns false.
    LinkedHashMap<String,Timestamp> expireUserMap = new LinkedHashMap <String,Timestamp> ();
    LogManSesEJBBean logManSesEJB = null;
    String optval = "";
    UserState userState = UserState.getInstance();
    try{
      if (tenantID == null || tenantID.equals(""))
        tenantID = "DBA";
      OptSesEJBBean optSesEJB = new OptSesEJBBean();
      logManSesEJB = new LogManSesEJBBean();
      // The online list is copied into the map first, so users are cleared only after the walk
      // over UserState's list; null entries are skipped.
      List<UserStateOne> usrLst = userState.getOnlineUsers();
      for(UserStateOne usr:usrLst){
        if(usr == null) continue;
        String usr_id = usr.getUserId();
        long actdate = usr.getUserIdLatestActivity();
        expireUserMap.put(usr_id, new Timestamp(actdate));
      }
      // Both options must parse as integers; otherwise the error is rethrown.
      optval = String.valueOf(Integer.parseInt(optSesEJB.getOptVal (tenantID, "MSGRCVITV"))+Integer.parseInt(optSesEJB.getOptVal (tenantID, "REATIMCTRITVTIM")) + 10);
    }catch(Exception ex){
      System.out.println("WeltaNexBean-->isUserOnline-->" + ex.getMessage());
      throw new EJBException(ex.getMessage());
    }
    try{
      for(Map.Entry<String, Timestamp> onePair:expireUserMap.entrySet()){
        Timestamp ts = onePair.getValue();
        ts.setNanos(0);
        Timestamp tsnew = addSeconds(ts, Integer.parseInt(optval));
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        nowTime.setNanos(0);
        if (nowTime.after(tsnew)) {
            String rcvusr_id = onePair.getKey();
            Timestamp tstamp =new Timestamp(System.currentTimeMillis());
            // The unlock uses the msgSesEJB that TreadRun set before this call.
            userState.clearUserState(rcvusr_id);
            //解锁
            msgSesEJB.setUnlockDoc(tenantID,rcvusr_id);
            //保存日志
            logManSesEJB.logOpr(tenantID,tstamp,rcvusr_id,"","退出系统","G","");
        }
      }
    }catch(Exception e){
      // A failure here stops the walk, and the users after it wait for the next run.
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * 校验作为架构名拼入SQL的数据库标识
   * @param name String 数据库标识
   * @return String
   */
  private static String schemaName(String name) throws SQLException {
    // Lets through letters and digits (Character.isLetterOrDigit, so Unicode letters too) and _ $
    // # @. Anything else, such as the '.' in "DBA.x", throws SQLException. A null name throws
    // NullPointerException.
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '@') {
        throw new SQLException("invalid schema name: " + name);
      }
    }
    return name;
  }

  /**
   * Rebuilds the time from the fixed "yyyy-mm-dd hh:mm:ss" layout of Timestamp.toString() in the
   * default time zone, then adds the given seconds. Calendar.add carries across minutes, hours and
   * days, e.g. 23:59:30 plus 100 seconds gives 00:01:10 on the next day.
   */
  private Timestamp addSeconds(Timestamp time,int seconds) {
    int year = Integer.parseInt(time.toString().substring(0,4));
    int month = Integer.parseInt(time.toString().substring(5,7));
    int day = Integer.parseInt(time.toString().substring(8,10));
    int h = Integer.parseInt(time.toString().substring(11,13));
    int m = Integer.parseInt(time.toString().substring(14,16));
    int ss = Integer.parseInt(time.toString().substring(17,19));
    // GregorianCalendar counts months from 0, hence month-1.
    GregorianCalendar calendar = new GregorianCalendar(year,month-1,day,h,m,ss);
    calendar.add(GregorianCalendar.SECOND, seconds);
    return new Timestamp(calendar.getTimeInMillis());
  }

  /**
   * 清理邮箱日志
   *
   */
  private void delMailLog() throws Exception{
    // 系统当前时间
    //每天0:00定时启动清理
    Date dateCur = new Date();
    // Runs only when the default-locale time text starts with "0:00", as in "0:00:05"; "10:00:05"
    // gives "10:0" and is skipped. Every call within that minute purges again. Rows older than the
    // DelMailLog option, in days, are deleted. optSesEJB must already be set, as TreadRun does.
    String strTime = DateFormat.getTimeInstance().format(dateCur);
    if (!strTime.substring(0,4).trim().equals("0:00")) {
      return; //非清理的时间,直接返回
    }
    System.out.println("开始清理邮件日志");
    Connection conn = null;
    PreparedStatement cs = null;
    try {
      String tim = optSesEJB.getOptVal("", "DelMailLog");
      conn = manager.getConnection("enter");
      // DATEDIFF(dd, ...) counts day boundaries between the write time and now.
      String sql = "delete from ts_maillog where DATEDIFF(dd,c_writetime,getdate()) > " + tim;
      cs = conn.prepareStatement(sql);
      cs.executeUpdate();
    }
    catch (SQLException se) {
      System.out.println("WeltaNexBean.delMailLog Occur Errors:" +
                         se.getMessage());
    }
    finally {
      if (cs != null) {
        cs.close();
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }

  /**
   * 清理传真日志
   *
   */
  private void delFaxLog() throws Exception{
    // 系统当前时间
    //每天9:00定时启动清理
    Date dateCur = new Date();
    // The same time gate at "9:00", so "9:00:12" matches and "19:00:01" does not. Deletes fax log
    // rows older than two days.
    String strTime = DateFormat.getTimeInstance().format(dateCur);
    if (!strTime.substring(0,4).trim().equals("9:00")) {
      return; //非清理的时间,直接返回
    }
    System.out.println("开始清理传真日志");
    Connection conn = null;
    PreparedStatement cs = null;
    String sql = "";
    try {
      //删除2天之前的数据
      conn = manager.getConnection("enter");
      sql =
          "delete from DBA.ts_fax_log where DATEDIFF(dd,c_writedate,getdate()) > 2";
      cs = conn.prepareStatement(sql);
      cs.executeUpdate();
    }
    catch (SQLException se) {
      System.out.println("WeltaNexBean.delFaxLog-->Errors-->sql:" + sql);
      System.out.println("SQLException:" + se.getMessage());
    }catch(Exception se){
      System.out.println("WeltaNexBean.delFaxLog-->Errors-->sql:" + sql);
      System.out.println(se.getMessage());
    }
    finally {
      if (cs != null) {
        cs.close();
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }

  /**
   * Sends the registration details as query parameters of a fixed web address through
   * URLManage.readURL. The card id is always "", and the client name comes from getClientName.
   */
  private void feeBackRegInfo(String dbURL) throws Exception{
    optSesEJB = new OptSesEJBBean();
    optSesEJB.setService(dbURL,strCommonIP,strCommonUser);
    String strCardID = null;
    String strClientName = null;
    String strWebSite = null;

    strCardID = this.getCardID();
    strClientName = this.getClientName(dbURL);
    strWebSite = optSesEJB.getOptVal("","WEBSITE");

    String httpURL = "http://www.vendor.example/visited.asp?ClientName=" +strClientName+
                     "&CardId="+strCardID+"&WebSite="+strWebSite;
    URLManage.readURL(httpURL);
  }

  private String getCardID(){
    return "";
  }

  /**
   * getClientName 获取单位名称
   *
   * @param dbURL String
   * @return String, 或许为空字符串
   */
  public String getClientName(String dbURL) {
    // Takes c_regnum from the first row of entsp_tssysreg_getAll, or "" when there is no row or a
    // SQLException occurs. The procedure form is chosen as in modbtwwrkflwOperate.
    String strClientName = "";
    Connection conn = null;
    CallableStatement cs = null;
    ResultSet rs = null;
    try {
      conn = manager.getConnection("enter", dbURL);
      if ("ASE".equals(strDbname)) {
        cs = conn.prepareCall("execute dbo.entsp_tssysreg_getAll ");
      }
      else if ("ASA".equals(strDbname)) {
        cs = conn.prepareCall("{call DBA.entsp_tssysreg_getAll()}");
      }
      else {
        if (!"".equals(dbURL)) {
          cs = conn.prepareCall("execute dbo.entsp_tssysreg_getAll ");
        }
        else {
          cs = conn.prepareCall("{call DBA.entsp_tssysreg_getAll()}");
        }
      }
      rs = cs.executeQuery();
      if (rs.next()) {
        strClientName = rs.getString("c_regnum");
      }
    }
    catch (SQLException se) {
      System.out.println(se.getMessage());
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (cs != null) {
          cs.close();
        }
        if (conn != null) {
          manager.freeConnection("enter", conn);
        }
      }
      catch (SQLException e) {
      }
    }
    return strClientName;
  }

  /**
   * awoke
   *
   * @param tenantID String
   */
  public void awoke(String tenantID) {
    // Sends due reminders: ts_planDefine rows with c_realtime up to now, not yet done, and
    // c_awokeflg 'Y'. c_awokesta "S" sends an "L" message, "M" an "M" message, and "B" both.
    // Errors are logged and end the run without being rethrown.
    Connection connectionCommon = null;
    PreparedStatement cs = null;
    ResultSet rs = null;
    String c_awokesta = "";
    String sql = "";
    try {
      if (tenantID == null || tenantID.equals(""))
        tenantID = "DBA";
      msgSesEJB = new MsgSesEJBBean();
      msgSesEJB.setService(tenantID, strCommonIP, strCommonUser);
      connectionCommon = manager.getConnection("enter", tenantID);
      if (connectionCommon == null) {
        System.out.println("获取连接失败!");
        return;
      }
      sql = "SELECT c_usr,c_title,c_body,c_awokesta FROM ts_planDefine where c_realtime <= ? and (c_awokedone is null or c_awokedone ='N') and c_awokeflg = 'Y'";
      cs = connectionCommon.prepareStatement(sql);
      Timestamp now = new Timestamp(System.currentTimeMillis());
      cs.setTimestamp(1, now);
      rs = cs.executeQuery();
      int flg = 0;
      while (rs.next()) {
        c_awokesta = rs.getString("c_awokesta");
        // A null c_usr, c_title or c_body is read as empty.
        String c_user = Utils.nullToSpace(rs.getString("c_usr")).trim();
        String c_title = Utils.nullToSpace(rs.getString("c_title")).trim();
        String c_body = Utils.nullToSpace(rs.getString("c_body")).trim();
        if ("S".equals(c_awokesta) || "B".equals(c_awokesta)) {
          msgSesEJB.msgSnd(tenantID, "L", "S", "System", c_user,
                           c_title + "(" + c_body + ")", "", "", "", "日程管理消息");
        }
        if ("M".equals(c_awokesta) || "B".equals(c_awokesta)) {
          msgSesEJB.msgSnd(tenantID, "M", "S", "System", c_user,
                           c_title + "(" + c_body + ")", "", "", "", "日程管理消息");
        }
        flg = 1;
      }
      rs.close();
      cs.close();
      //执行完毕，将时间已到，但醒目还没有唤起的记录更新
      if (flg == 1) {
        //这样,如果执行到一半,服务器关闭,则会不再处理余下的提醒项目
        sql = "update ts_planDefine set c_awokedone = 'Y' where c_realtime <= ? and (c_awokedone is null or c_awokedone ='N') and c_awokeflg = 'Y'";
        // If a send fails midway, the catch skips this update, so every due row, including those
        // already sent, is sent again on the next run.
        cs = connectionCommon.prepareStatement(sql);
        // The select's time is used again, so rows that became due after the select wait for the
        // next run.
        cs.setTimestamp(1, now);
        cs.executeUpdate();
        cs.close();
      }
    }
    catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->awoke,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
                   "awoke", ex.getMessage());
      return;
    }finally{
      try{
        if(connectionCommon != null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      }catch(Exception e){}
    }
  }

  /**
   * 清理监控日志表
   */
  private void delStakeoutLog(String dbURL) throws Exception{
    // Purges ts_browseweb rows older than STAKEOUTDELDAYS days (7 when unset) in the dbURL schema,
    // and only during the "0:00" minute. A name refused by schemaName is printed like any
    // SQLException. A non-numeric day count throws out of the method to TreadRun's catch.
    optSesEJB = new OptSesEJBBean();
    optSesEJB.setService(dbURL,strCommonIP,strCommonUser);
    // 系统当前时间
    //每天0:00定时启动清理
    Date dateCur = new Date();
    String strTime = DateFormat.getTimeInstance().format(dateCur);
    if (!strTime.substring(0,4).trim().equals("0:00")) {
      return; //非清理的时间,直接返回
    }
    System.out.println("开始清理监控数据");
    String stakeOutDelDays = optSesEJB.getOptVal("", "STAKEOUTDELDAYS");
    if (stakeOutDelDays == null) {
      stakeOutDelDays = "7";
    }
    Connection conn = null;
    PreparedStatement cs = null;

    String sql = "";
    try {
      String schema = schemaName(dbURL);
      conn = manager.getConnection("enter",dbURL);
      sql =
          "  delete from "+schema+".ts_browseweb where DATEDIFF(dd,c_occurtime,getdate()) > ?";
      cs = conn.prepareStatement(sql);
      cs.setInt(1, Integer.parseInt(stakeOutDelDays));
      cs.executeUpdate();
    }
    catch (SQLException se) {
      System.out.println("WeltaNexBean.delStakeoutLog Occur Errors:sql:" +
                         sql);
      System.out.println(se.getMessage());
    }
    finally {
      if (cs != null) {
        cs.close();
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }

  /**
   * 记录该文档的操作区域
   * @param dbURL String 数据库标识
   * @param strDocID String 文档ID
   * @param freeDTOLst List<WrkFlwFreeDTO> 用户选定书签信息
   * @return String 系统保存结果
   */
  public String createOprRegion(String dbURL,String strDocID,List<WrkFlwFreeDTO> freeDTOLst){
    // Replaces the document's rows in tbi_docFolderFlow. The old rows are deleted, then one row
    // per list entry is batched with c_index "1", "2" and so on, in list order. Returns "保存成功", or
    // "保存失败" on SQLException. A null list throws NullPointerException out of the method.
    Connection conn = null;
    PreparedStatement pst = null;
    if(dbURL == null ||"".equals(dbURL)) dbURL = "DBA";
    String sql = "";
    try{
      //先删除，后加入
      String schema = schemaName(dbURL);
      conn = manager.getConnection("usr",dbURL);
      pst = conn.prepareStatement("delete from "+schema+".tbi_docFolderFlow where c_innnam= ? ");
      pst.setString(1,strDocID);
      pst.executeUpdate();
      pst.close();
      sql = "insert into "+schema+".tbi_docFolderFlow(c_innnam,c_index,c_user,c_operateArea) values(?,?,?,?)";
      pst = conn.prepareStatement(sql);
      int i = 1;
      for(WrkFlwFreeDTO wrkFlwFreeDto:freeDTOLst){
        pst.setString(1,strDocID);
        pst.setString(2,String.valueOf(i++));
        pst.setString(3,wrkFlwFreeDto.getAccount());
        pst.setString(4,wrkFlwFreeDto.getOprArea());
        pst.addBatch();
      }
      pst.executeBatch();
      return "保存成功";
    }catch (SQLException se) {
      System.err.println("WeltaNexBean.createOprRegion()." + sql);
      System.err.println(se.getMessage());
      return "保存失败";
    }
    finally {
      try {
        if (pst != null) {
          pst.close();
        }
        if (conn != null) {
          manager.freeConnection("usr", conn);
        }
      }catch (SQLException ex) {
      }
    }
  }

  /**
   * 获取一个文档夹与之关联的操作区域信息
   * @param dbURL String 数据库标识
   * @param strDocID String  文档夹
   * @return List<DocFolderFlowDTO>
   */
  public List<DocFolderFlowDTO> getOneOprRegionInfo(String dbURL,String strDocID){
    // Reads the document's rows in c_index order into DTOs, with null columns passed through
    // Utils.nullToSpace. On SQLException the rows read so far are returned.
    Connection conn = null;
    PreparedStatement pst = null;
    ResultSet result = null;
    if(dbURL == null ||"".equals(dbURL)) dbURL = "DBA";
    List<DocFolderFlowDTO> dtoList = new LinkedList<DocFolderFlowDTO>();
    String sql = "";
    try{
      String schema = schemaName(dbURL);
      conn = manager.getConnection("usr",dbURL);
      sql = "select c_innnam,c_index,c_user,c_operateArea from "+schema+".tbi_docFolderFlow where c_innnam= ? order by c_index asc";
      pst = conn.prepareStatement(sql);
      pst.setString(1,strDocID);

      result =pst.executeQuery();
      while(result.next()){
        DocFolderFlowDTO dto = new DocFolderFlowDTO();
        dto.setC_innnam(Utils.nullToSpace(result.getString("c_innnam")));
        dto.setC_index(Utils.nullToSpace(result.getString("c_index")));
        dto.setC_user(Utils.nullToSpace(result.getString("c_user")));
        dto.setC_operateArea(Utils.nullToSpace(result.getString("c_operateArea")));
        dtoList.add(dto);
      }
    }catch (SQLException se) {
      System.err.println("WeltaNexBean.delStakeoutLog Occur Errors:sql:" + sql);
      System.err.println(se.getMessage());
    }
    finally {
      try {
        if (pst != null) {
          pst.close();
        }
        if (conn != null) {
          manager.freeConnection("usr", conn);
        }
      }
      catch (SQLException e) {
      }
    }
    return dtoList;
  }

  /**
   * 自由流转时更新当前流程表中文档的流程号
   * @param dbURL String 提供链接数据库的信息
   * @param strDocID String 文件档案管理中的文档的唯一ID
   * @param flw_sel String 用于实时更新当前流程表中数据
   */
  public void updateFlwForFree(String dbURL,String strDocID,String flw_sel){
    // Sets c_flwnum to flw_sel on every running item of the document; errors are only printed.
    Connection conn = null;
    PreparedStatement cs = null;
    String sql = "";
    if(dbURL==null ||"".equals(dbURL)) dbURL = "DBA";
    try{
      String schema = schemaName(dbURL);
      conn = manager.getConnection("enter",dbURL);
      sql = "update "+schema+".ts_wrkflwcurbns set c_flwnum = ? where c_innnam = ? ";
      cs = conn.prepareStatement(sql);
      cs.setString(1,flw_sel);
      cs.setString(2,strDocID);
      cs .executeUpdate();
    }catch(SQLException se){
      System.out.println("WeltaNexBean.updateFlwForFree Occur Errors:sql:" + sql);
      System.out.println(se.getMessage());
    }finally{
      try {
        if (cs != null) {
          cs.close();
        }
      }
      catch (SQLException e) {
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }
  
  private long FBChangeTim = 0;
  private long FBTimeSpace = 0;
  /**
   * Holds the REATIMCTRITVTIM option value TreadRun read last.
   */
  private String Tmptim = null;
}
