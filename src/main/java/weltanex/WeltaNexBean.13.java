package weltanex;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import doclib.DocInfSesBean;
import enterepknl.ModSesBean;
import enterepknl.MsgSesEJBBean;
import enterepknl.OptSesEJBBean;
import enterepknl.UsrPrmSesEJBBean;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import javax.naming.InitialContext;

public class WeltaNexBean{
   static DBConnectionManager manager =  DBConnectionManager.getInstance();
  
  UsrPrmSesEJBBean usrPrmSes = null;

  OptSesEJBBean optSesEJB = null;
  MsgSesEJBBean msgSesEJB=null;
 
  String strCommonIP = "";
  String strCommonUser = "";
 
  String strDbname = "";

  static Logger log = new Logger();
  private String Tmptim = null;

    	 /**
    	  * 响应变更模块的流程事件
    	  * msgrcv为接收消息的用户id列表（逗号分隔），为空时按流程配置取用户
    	  */
         public void excModBtwWrkFlw(final String dbURL,String usrnum,String usrnam,String modnum,
    		    		 String clsnum,String evtnum,String cndnum,String msgrcv,int sndflg){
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
							  
					Vector vctModCst = new Vector(modSes.getOneModCst(dbURL, modnum));
    	        	String strModnam="";
    	        	if (vctModCst==null ||vctModCst.size()==0){
    	        		log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","取不到模块的名称，模块id=" + modnum);
    	        	}
    	        	// The empty check above only logs, so an empty or short result still reaches
    	        	// get(2) and throws, which the outer catch turns into an error log with
    	        	// nothing sent.
    	        	strModnam= vctModCst.get(2).toString().trim();
    	        	int len=0;
    	        	String strOrdMrk ="";
					//查询组织排序标识
					if ("ASE".equals(strDbname) )
	        		{
						// The branch picks the call syntax: "ASE" and any non-empty dbURL build an
						// inline execute with quotes doubled, while "ASA" and an empty dbURL bind
						// the value as a parameter. The same split repeats for every procedure
						// call in this method.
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
					
					// Each row adds one sort-mark label (column 7) and one condition column
					// (column 5), and len counts the rows. Only the table name from the last row
					// is kept, so every row is taken to name the same table.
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
					arraycndnum = cndnum.split(",");
    	        	// A count mismatch is only logged. If cndnum has fewer values than len, the
    	        	// loops that index arraycndnum[k] throw; extra values are ignored.
    	        	if (arraycndnum.length!=len)	        		
    	        		log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","输入条件有误！");
    	        	arrayCol=strCol.split(",");
    	        	//按排序标识的列和输入条件拼接查询条件
    	        	for (int k=0;k<len;k++){
    	        		if (strSelectWhere.equals(""))
    	        			strSelectWhere=strSelectWhere+strTableName+"."+arrayCol[k]+"='"+arraycndnum[k].replace("'", "''")+"'";
    	        		else
    	        			strSelectWhere=strSelectWhere+" and "+strTableName+"."+arrayCol[k]+"='"+arraycndnum[k].replace("'", "''")+"'";
    	        	}
    	        		// This returns one row per configured flow for the module, class and
    	        		// event. Each row either starts a workflow or sends messages, and the row
    	        		// may do so more than once.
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
    	        		// A row starts a workflow only when it has a non-blank c_wrkflwnum and
    	        		// sndflg is not 1. Otherwise it falls through to the message branch, so
    	        		// sndflg 1 forces messages even for rows that have a workflow.
    	        		if(sndflg!=1&&rs.getString("c_wrkflwnum")!=null&&!rs.getString("c_wrkflwnum").trim().equals("")){
						strChange=usrnum+" ; "+usrnam+" ; "+modnum+" ; "+clsnum
							+" ; "+evtnum+" ; "+cndnum+" ; "+msgrcv;
			            	String  filename="";
			            	String  strOrd ="";
			            	
			            	 // Example: marks "A,B" and conditions "1,2" give "A(1)、B(2)", so the
			            	 // filename reads module[A(1)、B(2)] followed by the event name.
			            	 String[] arraystrOrdMrk=strOrdMrk.split(",");
			               	for (int k1=0;k1<len;k1++){
									if (strOrd.equals(""))
										strOrd=strOrd+arraystrOrdMrk[k1]+"("+arraycndnum[k1]+")";
									else
										strOrd=strOrd+"、"+arraystrOrdMrk[k1]+"("+arraycndnum[k1]+")";
								}
							filename=strModnam +"["+strOrd+"]"+rs.getString("c_evtnam");
			            	ArrayList list = usrPrmSes.getOArelationOne(dbURL, "nblc");
			            	// An empty OA directory list is only logged. list.get(2) then throws
			            	// and skips the remaining rows.
			            	if (list == null ||list.size()==0)
			            		log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","请先指定OA流程内部目录！");
			            	    strDocID=docInfSes.savDocInfNewFilEx(dbURL, "docinf", Utils.nullToSpace(String
			    							.valueOf(list.get(2))), filename, "tab", usrnum,rs.getString("c_wrkflwnum").trim(),"Y");
			            	
						   if ("ASE".equals(strDbname) )
		            		{
						cs=connSys.prepareCall("execute dbo.sp_add2 '"+filename.replace("'", "''")+"','"+rs.getString("c_wrkflwnum").trim().replace("'", "''")+"','F','N',"+
		            							   "'N','','','"+String.valueOf(modnum).replace("'", "''")+"','"+strSelectWhere.replace("'", "''")+"','"+strChange.replace("'", "''")+"','','','N','','"
		            							 +String.valueOf(strDocID).replace("'", "''")+"','"+String.valueOf(usrnum).replace("'", "''")+"','"+new Timestamp((new Date()).getTime())+"','备注'");
		            		}else if ("ASA".equals(strDbname))
		            		{
		            			// The 19th parameter exists only in the bound form; the inline
		            			// execute passes 18 values.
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
						 
						// A zero update count is logged, and the loop goes on to the next row.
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
		// An empty msgrcv makes the recipients the row's c_flwtchusr plus every user in column 2
		// of tba_gooclsprm for this class.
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
			ArrayList al_Tmp = dbmin.execSQL(strSql, 4);
			for (int i=0;i<al_Tmp.size();i++){
				// This is a substring test on the joined list, so an id contained within another
				// id already listed is skipped as a duplicate.
				if(strUsr.indexOf(((ArrayList)al_Tmp.get(i)).get(2).toString().trim())==-1){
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
	    	if ("".equals(strUsr))
	    	{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw","没有发送的用户:产品类别：" + clsnum);
				// A row with no recipients is skipped rather than ending the loop.
				continue;
	    	}
	    	String[] arraUsr=strUsr.split(",");
	    		for (int j=0;j<arraUsr.length;j++){
	    			    // The related-module link is sent only when c_opnmodlbl is exactly "Y". In
	    			    // that case c_relmodnum must be non-null, or trim throws.
	    			    if ("Y".equals(rs.getString("c_opnmodlbl")))
	    			        msgSesEJB.msgSnd(dbURL,"L","S",usrnum, arraUsr[j], strMsg,
	    						rs.getString("c_relmodnum").trim() , "", "", "内部流程消息");
	    			    else
	    			        msgSesEJB.msgSnd(dbURL,"L","S",usrnum, arraUsr[j], strMsg,
	    						"" , "", "", "");
    			}
			}	    				
					 }
    	        		// This close and the earlier ones run only on the success path; on an
    	        		// exception the statements are left to the connection's release.
    	        		call.close();
    	   	} catch (Exception e) {
    	    	log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","excModBtwWrkFlw",e.getMessage());
            
			} finally{
				try {
					if (connSys != null) {
						
						// Release uses the key "enter"+dbURL, while the connection was obtained
						// with the separate arguments "enter" and dbURL.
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
    	
    	// "enter" is mapped to an empty dbURL, which selects the default branches in the calls
    	// below.
    	if ("enter".equals(dbURL))
    		dbURL="";
        String FaxSoftFlg="";
        String stakeOutSoftUserFlag="";
        try {
            InitialContext initContext = new InitialContext();
            	         
            optSesEJB = new OptSesEJBBean();
            optSesEJB.setService(dbURL,strCommonIP,strCommonUser);
          msgSesEJB = new MsgSesEJBBean();
            msgSesEJB.setService(dbURL,strCommonIP,strCommonUser);
            // Tmptim is stored on the instance for use by other methods. Its option is read with
            // dbURL, but the two flags below are read with "DBA".
            Tmptim = optSesEJB.getOptVal(dbURL, "REATIMCTRITVTIM");
            FaxSoftFlg=optSesEJB.getOptVal("DBA","FAXSOFTFLG");
           if(FaxSoftFlg==null){
        	   FaxSoftFlg="N";
           }
           //物流单据删除的判断条件
           stakeOutSoftUserFlag="";
           stakeOutSoftUserFlag=optSesEJB.getOptVal("DBA","StakeOutSoftUserFlag");
           if(stakeOutSoftUserFlag==null||stakeOutSoftUserFlag.trim().equals("")){
        	   stakeOutSoftUserFlag="N";
           }
           try{
            	//传真软件标志目前不触发任何处理
        	   if (FaxSoftFlg.trim().equals("Y"));
           
           }catch (Exception e) {
        	   System.out.println("WeltaNexBean-->TreadRun-->faxMsg:"+e.getMessage());
           }
           // Each periodic step has its own try, so a failure in one is printed and the later
           // steps still run.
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
           delFaxLog();
           // Stakeout log cleanup runs only when the option is "Y"; a missing or blank option is
           // treated as "N".
           if(stakeOutSoftUserFlag.trim().equals("Y")){
           		delStakeoutLog(dbURL);
           }
        } catch (RemoteException re) {
        	System.out.println("WeltaNexBean-->TreadRun-->wr/ee1:"+re.getMessage());
        } catch (Exception e) {
        	System.out.println("WeltaNexBean-->TreadRun-->wr/ee2:"+e.getMessage());
        } 
    }

}
