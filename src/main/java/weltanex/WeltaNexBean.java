package weltanex;
import common.db.DBConnectionManager;
import common.fax.FaxBean;
import common.log.Logger;

import enterbean.EntSys;
import enterepknl.MsgSesEJBBean;
import enterepknl.OptSesEJBBean;
import enterepknl.UsrPrmSesEJBBean;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBException;

public class WeltaNexBean{	

	static DBConnectionManager manager = DBConnectionManager.getInstance();
	
	FaxBean faxBean = new FaxBean();
	
	UsrPrmSesEJBBean usrPrmSes = null;
	OptSesEJBBean optSesEJB = null;
	MsgSesEJBBean msgSesEJB = null;
   
    
	String strCommonIP = "";
	String strCommonUser = "";
	String strDbname = "";
	static Logger log = new Logger();
	
	static boolean mailReceiveFlg = false;
	static boolean personmailReceiveFlg = false;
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
		 

	     try{	  
	    	 
		     if(tenantID==null || tenantID.equals(""))tenantID="DBA";
		    
		     usrPrmSes = new UsrPrmSesEJBBean();
			 usrPrmSes.setService(tenantID,strCommonIP, strCommonUser);
			 optSesEJB = new OptSesEJBBean();
			 optSesEJB.setService(tenantID,strCommonIP, strCommonUser);
		     
		     connectionCommon = manager.getConnection("enter", tenantID);
		 
			 sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr"
			       + ",c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt"
				   + ",c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot"
				   + " from ts_wrkflwtch";				 
			 cs = connectionCommon.prepareStatement(sql);
			 rs = cs.executeQuery();
			 
			
			 
			 
			 
			 
			
			 
			 // "root" is matched case-sensitively. Any other value is taken as a parent folder id
			 // whose children are the parent id plus a 4-digit suffix.
			 if(c_flwnum.equals("root"))//追加在根目录(一级目录)下
			 {
				 //先得到最大SERNUM,并遍历一次rs，得到最大的方案名序号
				 //rs用后，记得关闭
				 newdptnum="0001";			
				
				 while(rs.next()){
					 // c_sernum is tracked over every row in the table, not just this folder's
					 // children, because it must be unique table-wide. Every c_sernum and every
					 // 4-character c_flwnum must parse as an integer, or the whole call fails.
					 if(Integer.parseInt(rs.getString("c_sernum").trim())>=lng_sernum)
						lng_sernum=Integer.parseInt(rs.getString("c_sernum").trim());					
				
					 //根据得到的namnum获得名字后缀的数值原本，并得到数值最大的那一个，作为新建的文件名头
					 if(rs.getString("c_flwnam").trim().length()>5 && rs.getString("c_flwnam").trim().substring(0,5).equals("新建文件夹"))
					     if(rs.getString("c_flwnum").trim().length()==4 && Integer.parseInt(rs.getString("c_flwnam").trim().substring(5,rs.getString("c_flwnam").trim().length())) > int_num2)
					     	int_num2 = Integer.parseInt(rs.getString("c_flwnam").trim().substring(5,rs.getString("c_flwnam").trim().length()));
				
				  
					 //根据得到的结果得到目前最大的域编号
				     if(rs.getString("c_flwnum").trim().length()==4 && Integer.parseInt(rs.getString("c_flwnum").trim()) > int_num1)
				     	int_num1 = Integer.parseInt(rs.getString("c_flwnum").substring(0,4));	
				
				 }
	 
				 // Picks the next number after the current maximum. For example, existing
				 // top-level ids 0001 and 0003 give 0004. Gaps are not reused, and a count past
				 // 9999 yields a 5-character id that breaks the 4-character-per-level layout.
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
				
				 while(rs.next()){	 
					 if(Integer.parseInt(rs.getString("c_sernum").trim())>=lng_sernum)
					    lng_sernum=Integer.parseInt(rs.getString("c_sernum").trim()) ;
				 	
				     // A child row is one exactly 4 characters longer than the parent id that
				     // starts with the parent id. Deeper descendants are ignored.
				     if(rs.getString("c_flwnum").toString().trim().length()==c_flwnum.length()+4 && rs.getString("c_flwnum").toString().trim().substring(0,c_flwnum.length()).equals(c_flwnum))
				     {
				     	//临时变量保存当前记录的序列号 
				        String strTmp = rs.getString("c_flwnum").toString().trim();
					 
				     	//判断当前域编号的序列号是否已经超过目前的域序列号------ 根据查出来的相关域编号，得到同一目录下域中最大序列号
				     	if(new Integer(strTmp.substring(strTmp.length()-4,strTmp.length())).intValue() > int_num1)
				     	{
				     		int_num1 = new Integer(strTmp.substring(strTmp.length()-4,strTmp.length()));
				     	}
	                
				     	//判断当前域名的对应序列号是否已经超过目前的序列号-----根据查出来的相关域名，得到同一目录下域名中最大序列号
		             	 String str_tmp = rs.getString("c_flwnam").toString().trim();
		                 // Here the prefix may appear anywhere in the name, but digits are still
		                 // read from the 6th character onward. A name containing the prefix in any
		                 // other way makes the call fail.
		                 if(str_tmp.indexOf("新建文件夹") != -1)
		                 {
				       	   if(Integer.parseInt(str_tmp.substring(5,str_tmp.length())) > int_num2)
				      		 int_num2 = Integer.parseInt(str_tmp.substring(5,str_tmp.length()));
		                 }
				     }
				 }
				 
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
			 
				 // The new id is the parent id plus the zero-padded 4-digit sequence. For example,
				 // parent "0002" with existing child "00020001" gives "00020002".
				 newdptnum = c_flwnum + newdptnum;
			 }

	/**********************************更新用户权限表*******************************************************************/
			 try{
			 	
			   // A failure while recording the permission entry is only printed. The folder and
			   // the row are still created.
			   usrPrmSes.addOprPrmFld(tenantID,"wrkflw",newdptnum,"",newdptnam);
			 }catch(Exception e){
			   System.err.println("error in usrPrmSes.addOprPrmFld!");
			   e.printStackTrace();
			 }
	/**********************************在文件树生成相关的目录结构***************************************************/
		 //向文件树中相应的位置添加目录
			 
			 String str_fileName = optSesEJB.getOptVal(tenantID,"WRKFLWFILSYSDFTPTH");
			 
			 if(str_fileName.equals(""))
			 	throw new EJBException("取得的目录路径错误");
			 
			 File baseDir = new File(str_fileName);
			 
			 // Each 4-character group of the id becomes one folder level. For example, id
			 // "00010003" under base "/wf" gives "/wf/0001/0003/". A trailing group shorter than 4
			 // characters is dropped by the integer division.
			 for(int i = 0; i < newdptnum.trim().length()/4; i++)
			 {
			     str_fileName = str_fileName + "/" + newdptnum.substring(i*4,i*4+4); 
			 }
			 
			 str_fileName = str_fileName + "/";
	    //找到此路径
	    	File file = new File(str_fileName);
	    	// Checks the built folder against the configured base before anything is created on
	    	// disk. If this fails, no row is written and no folder is made.
	    	if(!isInsideDir(baseDir, file))
	    		throw new EJBException("文件夹编号错误");
		 
	    //创建目录
	    	file.mkdirs();
	    
	/*******************************向数据库中插入一条记录项，用来管理在文件夹节点下的流程**********************************/
   
	/***********************************ts_wrkflwtch表中数据的填充****************************************/	     
	     //设置ts_wrkflwtch表中记录的计数
		 
		 String str_sernum = "";
		 // The new serial is one more than the table-wide maximum, zero-padded to 8 digits. For
		 // example, 41 becomes "00000042". At 100000000 or more, no branch matches and an empty
		 // serial is inserted.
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
	 
		 
		 sql="insert into ts_wrkflwtch(c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam"
	    	+ ",c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp"
	    	+ ",c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft"
	        + ",c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman"
	        + ",c_flwnot) values(?,?,?,?,?,?,?,?,?,?,?"
	        + ",?,?,?,?,?,?,?,?,?,?)";
		 cs1= connectionCommon.prepareStatement(sql);
			
		 Timestamp senTim = new Timestamp(new Date().getTime()); 
		 // Nanoseconds are cleared so the stored creation time has whole-second precision.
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
		 cs1.setString(20,usrid);
		 cs1.setString(21,null);
		 
		
		 
		 cs1.executeUpdate();
		 cs1.close();
		 
     }
     
     catch(Exception ex){
     	log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","addOneDir",ex.getMessage());
		 throw new EJBException(ex.getMessage());
     }
     finally{
     	try{
		    if(rs != null)rs.close();
		    if(cs != null)cs.close();
		    // Connections are returned under the key "enter"+tenantID, while they are obtained
		    // with the two arguments "enter" and tenantID.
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
	  Connection connectionCommon = null;
	  PreparedStatement cs = null;
	  String sql = "";
	 
	  // Guards against editing the virtual root, which has no row. This check runs before the try
	  // block, so it is not logged.
	  if(c_dirnum.equals("root"))
	     throw new EJBException("请选择要修改的文件夹");  
	 
	  try{	     
		 // An empty tenant falls back to "DBA", the same rule used in addOneDir and delOneDir.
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
		 connectionCommon = manager.getConnection("enter", tenantID);
	  
		 
		 //得到绝对路径
		 String str_fileName = optSesEJB.getOptVal(tenantID,"WRKFLWFILSYSDFTPTH");
		 
		 if(str_fileName.equals(""))
			throw new EJBException("取得的目录路径错误");
		   
			//根据文件夹的域编号，将其从流程定义表中去掉
		 
		 int count = 0; int j;  
		 // The LIKE prefix pattern also matches the folder's own row. A count above 1 therefore
		 // means at least one descendant exists. Underscores or percent signs inside c_dirnum
		 // would widen the match.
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
		    for(j = 0; j < c_dirnum.trim().length()/4; j++)
		    {
		        //修改str_dir成能接在实际路径上的形式
		        dir = dir +  "/" + c_dirnum.substring(j*4,j*4+4);
		    }
		    
		    dir = str_fileName + dir + "/";//得到的某一目录的绝对路径
		    
		    // Each folder holds a file named after its id with a ".tab" extension. That file is
		    // deleted first so the folder is empty when its own delete runs.
		    file = dir + c_dirnum + ".tab";
		    
		    
		    //得到文件和文件夹
		    File realFile = new File(file);
		    File realDir = new File(dir);
		    
		    File baseDir = new File(str_fileName);
		    // Both the folder and the file must resolve inside the base folder before the row is
		    // deleted.
		    if(!isInsideDir(baseDir, realDir) || !isInsideDir(baseDir, realFile))
		        throw new EJBException("文件夹编号错误");
		    
		    sql = "delete from ts_wrkflwtch where c_flwnum = ?";
		    cs = connectionCommon.prepareStatement(sql);
		    cs.setString(1,c_dirnum);
		    cs.executeUpdate();
		    cs.close();
		    
		    //删除文件和文件夹
		    realFile.delete();
		    // File.delete returns false without throwing, for example when the folder still has
		    // other contents, so a failed removal on disk goes unnoticed after the row is already
		    // gone.
		    realDir.delete();
		    
		    //删除数据库中的设置项
		    this.usrPrmSes.delOprPrmFld(tenantID,"wrkflw",c_dirnum,"");
	   	   	  
   }catch(Exception ex){
	   log.writeLog("ERROR",strCommonIP, strCommonUser,"WeltaNexBean","delOneDir",ex.getMessage());
	   throw new EJBException(ex.getMessage());
   }
   
   // Picks the folder to select after a delete. Errors here are only logged, so the delete still
   // succeeds and may return an empty string.
   try{
	   
	   //选中某一枝叶
	    Vector vctTmp1 = new Vector(usrPrmSes.getOprPrmDir(tenantID,"wrkflw"));
	    
	    str_return = "";
	    int flag = 0;
	 
        if(c_dirnum.length() != 4)
        {
      	  str_return = c_dirnum.substring(0,c_dirnum.length() - 4);
      	  str_return = str_return.concat("0001");
          for(int k=0;k<vctTmp1.size();k++)
          {
       	    String temp = (vctTmp1.get(k)).toString().trim();
       	    // Chooses the nearest earlier sibling. For example, deleting "00010005" with siblings
       	    // "00010002" and "00010004" selects "00010004". Ids compare as strings, which works
       	    // because every level has a fixed width.
       	    if(temp.length()==c_dirnum.length() && temp.compareTo(str_return)>=0 && temp.compareTo(c_dirnum)<0)
       	    {
       	    	str_return = temp;
       	    	flag = 1;
       	    }
          }
          // With no earlier sibling, the parent is selected, for example "0001" for "00010001".
          if(flag == 0)//无同级前序文件夹时选中父目录
      	    str_return = c_dirnum.substring(0,c_dirnum.length() - 4); 
     	}
        else
        {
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
   return str_return;

		
}//of public String delOneDir(String tenantID,String c_dirnum)

	/**
	 * Returns true only when target's canonical path lies under base. Canonical paths resolve
	 * "..", "." and symbolic links first, so an id that climbs out of the base folder fails the
	 * check. The trailing separator stops a sibling folder like "/data/wf2" from matching base
	 * "/data/wf".
	 */
	private static boolean isInsideDir(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	
}
