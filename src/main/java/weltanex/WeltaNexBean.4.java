package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

import javax.ejb.EJBException;

/**
 * Session logic that moves a business item along a workflow. Each call works on one
 * ts_wrkflwcurbns row, picked by c_innnam, and branches on the free-flow label and on the
 * requested direction c_flwdir: F forward, B back, S return to the system.
 */
public class WeltaNexBean {
	static DBConnectionManager manager = DBConnectionManager.getInstance();
	String strCommonIP = "";
	String strCommonUser = "";
	static Logger log = new Logger();
	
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
		Connection connectionCommon = null;
		PreparedStatement cs = null;
		ResultSet resultset = null;
		String sql = "";

		try {
			// A null or empty tenant falls back to "DBA". The finally block reads tenantID again
			// to free the connection, so this default has to be set before the connection is
			// taken.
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
			// If no row matches c_innnam, nothing happens and no error is raised.
			if (resultset.next()){
				/*
				 * 若该节点是自由流程节点则单独处理，不参与流程循环的
				 */
				if (c_freflwlbl.equals("Y")){
					String str_nxtusrnum = resultset.getString("c_nxtusrnum");
					String str_curbnsnum = resultset.getString("c_curbnsnum");
					String str_cnesendtch = resultset.getString("c_nesendtch");
					if (c_usrnum.equals(str_nxtusrnum))
					{
						// An empty next user ends the free flow: the item, its status rows and its
						// messages are handled together by the three rcm calls. A non-empty value
						// hands the item to that user instead.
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
							// c_flwtchgrp is reused to hold "sender|message". For example, user
							// "u1" with message "ok" stores "u1|ok".
							cs1.setString(2,c_usrnum+"|"+c_nxtmsg);
							cs1.setString(3,c_innnam);
							cs1.executeUpdate();
							cs1.close();							
						}//if (c_nxtusrnum.equals(""))
					}
				}else if ("F".equals(c_flwdir)){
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

						// Whether the node can move on is decided by checkBnsContinue. If it
						// returns false, this user's step is recorded and the item waits at this
						// node for the others.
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
							// The item is finished only when the current node is the highest node
							// number in the flow. Comparing on both sides after trim keeps padded
							// CHAR values from failing to match.
							if (strFlwtchnum.equals(resultset.getString("c_flwtchnum").trim())){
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
									// The ts_usr query just above its result set is closed unread,
									// so the message holds only the item name.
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
								while (rset.next()){
									String c_flwtchusr = rset.getString("c_flwtchusr");
									// Only the text before the first ";" in c_flwtchusr lists user
									// ids, separated by commas. For example, "a,b;x" notifies a
									// and b, and empty tokens are skipped. Every node of the flow
									// is walked, so a user listed on several nodes gets several
									// messages.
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
								// The method returns early so the item is not also pushed to a
								// next node.
								return;
							} // if (resultset.getString("c_flwtchnum").equals(strFlwtchnum))
							// Status rows are handled by rcmCurBnsSta before bnsCtnExc advances
							// the item. bnsCtnExc returns the next user, which is used in the
							// drafter's message.
							rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
							String strNextUsr = bnsCtnExc(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_flwtchnum"),"F");
							
							/*
							 * 向拟稿人发一条消息,告知业务物品已向下传递
							 */
							String strMsg = "“"+resultset.getString("c_curbnsnam")+"” 已经被提交至 "+strNextUsr; 
							sndMsg(tenantID,"System",resultset.getString("c_creman"),strMsg,resultset.getString("c_flwnum"),resultset.getString("c_curbnsnum"),c_innnam);
						} //if (checkBnsContinue(...))
					}else {	//正向确认,而当前方向不是正向
						updateWrkflwcurstaSelf_Fwd(tenantID,
							resultset.getString("c_curbnsnum"),
							resultset.getString("c_flwnum"),
							resultset.getString("c_flwtchnum"),
							c_usrnum
						);

							// While the other participants of this node are not yet all done in
							// direction F, the item's direction is set to F. Every other user on
							// the node is then told who confirmed, and the method stops.
							if (
								!checkBnsContinue(tenantID,
									resultset.getString("c_curbnsnum"),
									resultset.getString("c_flwnum"),
									resultset.getString("c_flwtchnum"),
									"F"
								)
							)
							{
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
										
										// Both the confirmer and the drafter are resolved to a
										// display name (c_nam). If a user id has no ts_usr row,
										// the raw id is shown instead.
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
						// Reached once the node may continue. The last argument "1" differs from
						// the "0" used in the plain forward path above.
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
					// The back path mirrors the forward path. Reaching the first node (the lowest
					// node number) ends the item and notifies the drafter with the reason. Any
					// other node sends the item one step back with bnsCtnExc(..., "B").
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

								String strFirstFlw = getMinFlwtchnum(tenantID,resultset.getString("c_flwnum").trim());
								// This uses reference comparison, so it catches only an
								// empty-string instance that is identical to the literal. An empty
								// result built some other way passes through to the equals check
								// below.
								if (strFirstFlw=="")
									throw new EJBException("该流程定义有错误："+resultset.getString("c_flwnum"));

								// Unlike the forward path, neither side is trimmed here. A padded
								// c_flwtchnum will therefore not match the first node.
								if (strFirstFlw.equals(resultset.getString("c_flwtchnum")))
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
									rcmCurBnsSta(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"));
									bnsCtnExc(tenantID,resultset.getString("c_curbnsnum"),resultset.getString("c_flwnum"),resultset.getString("c_flwtchnum"),"B");
								}//if (strFirstFlw.equals(resultset.getString("c_flwtchnum")))
						}//if (checkBnsContinue(...))
					}else { //正向流转过程中遇到了需要反向的要求
						// A back request while the item is moving forward first records this
						// user's own step. If other participants of the node are still pending,
						// the stored direction becomes B, they are notified of the return with its
						// reason, and the method stops.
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

							if (strFirstFlw.equals(resultset.getString("c_flwtchnum")))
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
					// "S" closes the item at once, whatever node it is on, and notifies only the
					// drafter with the reason.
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
			// Every failure is logged and rethrown as an EJBException that carries only the
			// message. The sql variable printed here holds the last statement text that was
			// assigned, which is not always the one that failed.
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (resultset != null) resultset.close();
				if (cs != null) cs.close();	
				// The connection is freed under "enter"+tenantID, while it was taken under "enter"
				// and tenantID as separate arguments. tenantID here already carries the "DBA"
				// default.
				if (connectionCommon!=null) manager.freeConnection("enter"+tenantID, connectionCommon);		
			}catch(Exception e){
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "usrCfmBnsOnTch", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}		
	}

}
