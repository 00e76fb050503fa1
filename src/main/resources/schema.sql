-- Schema of the tenant database DBA (MariaDB), loaded by db/mariadb.sh.
-- Serial numbers are 8-digit zero-padded strings; column order follows the bean's select * and
-- positional reads.

-- flow definitions: one row per folder (its main node, empty c_flparwtchnum) and per child node
CREATE TABLE ts_wrkflwtch (
  c_sernum VARCHAR(8) NOT NULL PRIMARY KEY,
  c_flwnum VARCHAR(100), c_flwnam VARCHAR(255), c_flwtchnum VARCHAR(50), c_flwtchnam VARCHAR(255),
  c_flparwtchnum VARCHAR(50), c_flwtchmsg VARCHAR(1000), c_flwtchusr TEXT, c_usractpla VARCHAR(10),
  c_flwtchgrp TEXT, c_grpactpla VARCHAR(10), c_flwtchtyp VARCHAR(10), c_flwctrvar VARCHAR(100),
  c_flwctrvalrgt INT, c_flwctrvallft INT, c_flwoprflddes TEXT, c_filcon TINYINT, c_reldir VARCHAR(255),
  c_flwcreday DATETIME, c_flwcreman VARCHAR(50), c_flwnot VARCHAR(1000)
);

-- business items on a flow, and the archived ones (same columns)
CREATE TABLE ts_wrkflwcurbns (
  c_curbnsnum VARCHAR(8) NOT NULL PRIMARY KEY,
  c_curbnsnam VARCHAR(255), c_flwnum VARCHAR(100), c_flwnam VARCHAR(255), c_flwdir VARCHAR(10),
  c_promrkfwd VARCHAR(10), c_promrkbck VARCHAR(10), c_flwtchnum VARCHAR(50), c_flparwtchnum VARCHAR(50),
  c_maibnsnum VARCHAR(50), c_flwnummai VARCHAR(100), c_nesstrtch TEXT, c_nesendtch TEXT, c_synmrk VARCHAR(10),
  c_nesendmrk VARCHAR(10), c_flwctrvarandval VARCHAR(1000), c_freflwlbl VARCHAR(10), c_nxtusrnum VARCHAR(1000),
  c_flwtchusr TEXT, c_usractpla VARCHAR(10), c_flwtchgrp TEXT, c_grpactpla VARCHAR(10), c_innnam VARCHAR(100),
  c_creman VARCHAR(50), c_creday DATETIME, c_not VARCHAR(1000)
);
CREATE TABLE ts_wrkflwcurbnsarc LIKE ts_wrkflwcurbns;
ALTER TABLE ts_wrkflwcurbnsarc DROP PRIMARY KEY;

-- the state of each handler of an item at its node, and the archived states (same columns)
CREATE TABLE c_wrkflwcursta (
  c_sernum VARCHAR(8) NOT NULL PRIMARY KEY,
  c_curbnsnum VARCHAR(8), c_flwnum VARCHAR(100), c_flwtchnum VARCHAR(50), c_curusr VARCHAR(50),
  c_usrorgrp VARCHAR(10), c_usractpla VARCHAR(10), c_grpactpla TEXT, c_curstafwd VARCHAR(10),
  c_curstabck VARCHAR(10), c_msgsndlbl VARCHAR(10), c_bnsBakRsn VARCHAR(1000), c_protra VARCHAR(1000),
  c_subtim DATETIME
);
CREATE TABLE c_wrkflwstaarc LIKE c_wrkflwcursta;

-- step messages, and the archived ones (same columns); the archive has no unique key, as rcmAll
-- keeps a message's number and the archiving of a finished item gives it a new one
CREATE TABLE c_wrkflwmsglog (
  c_msgnum VARCHAR(8), c_curbnsnum VARCHAR(8), c_wrkflwnum VARCHAR(100), c_flwtchnum VARCHAR(50),
  c_curusr VARCHAR(50), c_msgsnd VARCHAR(50), c_msgrec VARCHAR(50), c_msgsrt VARCHAR(10), c_msgcnt TEXT,
  c_msgsndday DATETIME
);
CREATE TABLE c_wrkflwmsgarc LIKE c_wrkflwmsglog;

-- users, groups and their members
CREATE TABLE ts_usr (c_id VARCHAR(50) NOT NULL PRIMARY KEY, c_nam VARCHAR(100), c_mobile VARCHAR(50));
CREATE TABLE ts_grp (c_grpnum VARCHAR(50) NOT NULL PRIMARY KEY, c_grpnam VARCHAR(100));
CREATE TABLE ts_usrgrp (c_grpnum VARCHAR(50) NOT NULL, c_usrid VARCHAR(50) NOT NULL, PRIMARY KEY (c_grpnum, c_usrid));

-- documents; c_fig Y while the document is in a flow, c_lckusr the user holding it locked
CREATE TABLE tbi_docInf (
  c_innnam VARCHAR(100) NOT NULL PRIMARY KEY, c_doctyp VARCHAR(20), c_fldnum VARCHAR(100), c_outnam VARCHAR(255),
  c_ext VARCHAR(20), c_creman VARCHAR(50), c_creday DATETIME, c_flwnum VARCHAR(100), c_fig VARCHAR(10),
  c_lckusr VARCHAR(50)
);
CREATE TABLE tbi_docFolderFlow (c_innnam VARCHAR(100), c_index VARCHAR(10), c_user VARCHAR(50), c_operateArea TEXT);

-- users with a permission on a goods class (user id in the third column)
CREATE TABLE tba_gooclsprm (c_sernum VARCHAR(8), c_clsnum VARCHAR(50), c_usrid VARCHAR(50), c_prmtyp VARCHAR(10));

-- module events mapped to flows or messages
CREATE TABLE ts_modbtwwrkflw (
  c_sernum VARCHAR(8) NOT NULL PRIMARY KEY, c_modnum VARCHAR(50), c_relmodnum VARCHAR(50), c_clsnum VARCHAR(50),
  c_evtnum VARCHAR(50), c_evtnam VARCHAR(100), c_flwtchmsg VARCHAR(1000), c_flwtchusr VARCHAR(1000),
  c_wrkflwnum VARCHAR(100), c_opnmodlbl VARCHAR(10), c_flwnot VARCHAR(1000), c_ex1 VARCHAR(255),
  c_ex2 VARCHAR(255), c_ex3 VARCHAR(255), c_ex4 VARCHAR(255), c_ex5 VARCHAR(255), c_ex6 VARCHAR(255)
);
-- the display columns of a module; c_ordmrk Y marks the columns that identify a bill
CREATE TABLE ts_moddspqry (
  c_sernum VARCHAR(8) NOT NULL PRIMARY KEY, c_modnum VARCHAR(50), c_coltyp VARCHAR(20), c_tblnam VARCHAR(100),
  c_colnam VARCHAR(100), c_colwid INT, c_colcap VARCHAR(100), c_ordmrk VARCHAR(10)
);
CREATE TABLE ts_mod (c_modnum VARCHAR(50) NOT NULL PRIMARY KEY, c_parmodnum VARCHAR(50), c_modnam VARCHAR(100));

-- reminders, mail, fax and stakeout logs, registration
CREATE TABLE ts_planDefine (
  c_sernum INT AUTO_INCREMENT PRIMARY KEY, c_usr VARCHAR(50), c_title VARCHAR(255), c_body TEXT,
  c_awokesta VARCHAR(10), c_realtime DATETIME, c_awokedone VARCHAR(10), c_awokeflg VARCHAR(10)
);
CREATE TABLE ts_maillog (c_sernum INT AUTO_INCREMENT PRIMARY KEY, c_writetime DATETIME, c_not TEXT);
CREATE TABLE ts_fax_log (c_sernum INT AUTO_INCREMENT PRIMARY KEY, c_writedate DATETIME, c_not TEXT);
CREATE TABLE ts_browseweb (
  c_listno INT AUTO_INCREMENT PRIMARY KEY, c_gettime DATETIME, c_occurtime DATETIME, c_userid VARCHAR(50),
  c_sourceip VARCHAR(50), c_url TEXT
);
CREATE TABLE ts_usernetinfo (c_userid VARCHAR(50), c_ip VARCHAR(50));
CREATE TABLE ts_sysreg (c_regnum VARCHAR(255), c_regnam VARCHAR(255));

-- tables of the sibling beans
CREATE TABLE ts_opt (c_optnam VARCHAR(50) NOT NULL PRIMARY KEY, c_optval VARCHAR(255));
CREATE TABLE ts_oprprmfld (c_prmtyp VARCHAR(20), c_fldnum VARCHAR(100), c_usr VARCHAR(50), c_fldnam VARCHAR(255));
CREATE TABLE ts_oarelation (c_key VARCHAR(50) NOT NULL PRIMARY KEY, c_nam VARCHAR(100), c_val VARCHAR(255));
CREATE TABLE ts_msg (
  c_msgnum INT AUTO_INCREMENT PRIMARY KEY, c_msgtyp VARCHAR(10), c_box VARCHAR(10), c_sndusr VARCHAR(50),
  c_rcvusr VARCHAR(50), c_msgcnt TEXT, c_ref1 VARCHAR(100), c_ref2 VARCHAR(100), c_ref3 VARCHAR(100),
  c_lbl VARCHAR(100), c_sndtim DATETIME, c_mblsnd VARCHAR(10)
);
CREATE TABLE ts_oprlog (
  c_sernum INT AUTO_INCREMENT PRIMARY KEY, c_oprtim DATETIME, c_usr VARCHAR(50), c_ip VARCHAR(50),
  c_opr VARCHAR(255), c_oprtyp VARCHAR(10), c_not VARCHAR(255)
);

-- options the bean reads (seconds for the intervals, days for the cleanups)
INSERT INTO ts_opt VALUES
  ('WRKFLWFILSYSDFTPTH', '/tmp/weltanex/wrkflw'), ('REATIMCTRITVTIM', '10'), ('MSGRCVITV', '30'),
  ('FAXSOFTFLG', 'N'), ('StakeOutSoftUserFlag', 'N'), ('DelMailLog', '30'), ('STAKEOUTDELDAYS', '7'),
  ('WEBSITE', '');
-- the folder that receives the documents of flows started by module events
INSERT INTO ts_oarelation VALUES ('nblc', 'OA流程内部目录', 'wrkflw');

DELIMITER //

-- the next business number: one more than the largest in the current and the archive table
CREATE FUNCTION fn_nxtcurbnsnum() RETURNS VARCHAR(8) READS SQL DATA
BEGIN
  RETURN (SELECT LPAD(COALESCE(MAX(CAST(num AS UNSIGNED)), 0) + 1, 8, '0') FROM
    (SELECT c_curbnsnum AS num FROM ts_wrkflwcurbns UNION ALL SELECT c_curbnsnum FROM ts_wrkflwcurbnsarc) t);
END //

-- starts a free-flow item: parameters 1-25 fill the columns after c_curbnsnum
CREATE PROCEDURE sp_add1(
  IN p_curbnsnam VARCHAR(255), IN p_flwnum VARCHAR(100), IN p_flwnam VARCHAR(255), IN p_flwdir VARCHAR(10),
  IN p_promrkfwd VARCHAR(10), IN p_promrkbck VARCHAR(10), IN p_flwtchnum VARCHAR(50), IN p_flparwtchnum VARCHAR(50),
  IN p_maibnsnum VARCHAR(50), IN p_flwnummai VARCHAR(100), IN p_nesstrtch TEXT, IN p_nesendtch TEXT,
  IN p_synmrk VARCHAR(10), IN p_nesendmrk VARCHAR(10), IN p_flwctrvarandval VARCHAR(1000), IN p_freflwlbl VARCHAR(10),
  IN p_nxtusrnum VARCHAR(1000), IN p_flwtchusr TEXT, IN p_usractpla VARCHAR(10), IN p_flwtchgrp TEXT,
  IN p_grpactpla VARCHAR(10), IN p_innnam VARCHAR(100), IN p_creman VARCHAR(50), IN p_creday DATETIME,
  IN p_not VARCHAR(1000), IN returnMax INT)
BEGIN
  DECLARE v_curbnsnum VARCHAR(8) DEFAULT fn_nxtcurbnsnum();
  INSERT INTO ts_wrkflwcurbns VALUES (v_curbnsnum, p_curbnsnam, p_flwnum, p_flwnam, p_flwdir, p_promrkfwd,
    p_promrkbck, p_flwtchnum, p_flparwtchnum, p_maibnsnum, p_flwnummai, p_nesstrtch, p_nesendtch, p_synmrk,
    p_nesendmrk, p_flwctrvarandval, p_freflwlbl, p_nxtusrnum, p_flwtchusr, p_usractpla, p_flwtchgrp, p_grpactpla,
    p_innnam, p_creman, p_creday, p_not);
END //

-- starts an item on a defined flow at the flow's first node (its row with the lowest c_sernum)
CREATE PROCEDURE sp_add2(
  IN p_curbnsnam VARCHAR(255), IN p_flwnum VARCHAR(100), IN p_flwdir VARCHAR(10), IN p_promrkfwd VARCHAR(10),
  IN p_promrkbck VARCHAR(10), IN p_flparwtchnum VARCHAR(50), IN p_maibnsnum VARCHAR(50), IN p_flwnummai VARCHAR(100),
  IN p_nesstrtch TEXT, IN p_nesendtch TEXT, IN p_synmrk VARCHAR(10), IN p_nesendmrk VARCHAR(10),
  IN p_freflwlbl VARCHAR(10), IN p_nxtusrnum VARCHAR(1000), IN p_innnam VARCHAR(100), IN p_creman VARCHAR(50),
  IN p_creday DATETIME, IN p_not VARCHAR(1000), IN returnMax INT)
BEGIN
  DECLARE v_curbnsnum VARCHAR(8) DEFAULT fn_nxtcurbnsnum();
  INSERT INTO ts_wrkflwcurbns
  SELECT v_curbnsnum, p_curbnsnam, p_flwnum, t.c_flwnam, p_flwdir, p_promrkfwd, p_promrkbck, t.c_flwtchnum,
    p_flparwtchnum, p_maibnsnum, p_flwnummai, p_nesstrtch, p_nesendtch, p_synmrk, p_nesendmrk, '', p_freflwlbl,
    p_nxtusrnum, t.c_flwtchusr, t.c_usractpla, t.c_flwtchgrp, t.c_grpactpla, p_innnam, p_creman, p_creday, p_not
  FROM ts_wrkflwtch t WHERE t.c_flwnum = p_flwnum ORDER BY t.c_sernum LIMIT 1;
END //

-- archives an item
CREATE PROCEDURE sp_rcm(IN p_curbnsnum VARCHAR(8))
BEGIN
  INSERT INTO ts_wrkflwcurbnsarc SELECT * FROM ts_wrkflwcurbns WHERE c_curbnsnum = p_curbnsnum;
  DELETE FROM ts_wrkflwcurbns WHERE c_curbnsnum = p_curbnsnum;
END //

-- add, mod or del one module-to-flow setting
CREATE PROCEDURE entsp_tsmodbtwwrkflw(
  IN p_action VARCHAR(10), IN p_sernum VARCHAR(8), IN p_modnum VARCHAR(50), IN p_relmodnum VARCHAR(50),
  IN p_clsnum VARCHAR(50), IN p_evtnum VARCHAR(50), IN p_evtnam VARCHAR(100), IN p_flwtchmsg VARCHAR(1000),
  IN p_flwtchusr VARCHAR(1000), IN p_wrkflwnum VARCHAR(100), IN p_opnmodlbl VARCHAR(10), IN p_flwnot VARCHAR(1000),
  IN p_ex1 VARCHAR(255), IN p_ex2 VARCHAR(255), IN p_ex3 VARCHAR(255), IN p_ex4 VARCHAR(255), IN p_ex5 VARCHAR(255),
  IN p_ex6 VARCHAR(255))
BEGIN
  IF p_action = 'add' THEN
    INSERT INTO ts_modbtwwrkflw VALUES (p_sernum, p_modnum, p_relmodnum, p_clsnum, p_evtnum, p_evtnam, p_flwtchmsg,
      p_flwtchusr, p_wrkflwnum, p_opnmodlbl, p_flwnot, p_ex1, p_ex2, p_ex3, p_ex4, p_ex5, p_ex6);
  ELSEIF p_action = 'mod' THEN
    UPDATE ts_modbtwwrkflw SET c_modnum = p_modnum, c_relmodnum = p_relmodnum, c_clsnum = p_clsnum,
      c_evtnum = p_evtnum, c_evtnam = p_evtnam, c_flwtchmsg = p_flwtchmsg, c_flwtchusr = p_flwtchusr,
      c_wrkflwnum = p_wrkflwnum, c_opnmodlbl = p_opnmodlbl, c_flwnot = p_flwnot, c_ex1 = p_ex1, c_ex2 = p_ex2,
      c_ex3 = p_ex3, c_ex4 = p_ex4, c_ex5 = p_ex5, c_ex6 = p_ex6
    WHERE c_sernum = p_sernum;
  ELSEIF p_action = 'del' THEN
    DELETE FROM ts_modbtwwrkflw WHERE c_sernum = p_sernum;
  END IF;
END //

CREATE PROCEDURE entsp_tsmodbtwwrkflw_findByModid(IN p_modnum VARCHAR(50), IN p_clsnum VARCHAR(50), IN p_evtnum VARCHAR(50))
BEGIN
  SELECT * FROM ts_modbtwwrkflw WHERE c_modnum = p_modnum AND c_clsnum = p_clsnum AND c_evtnum = p_evtnum ORDER BY c_sernum;
END //

CREATE PROCEDURE entsp_tsmoddspqry_findByordmark(IN p_modnum VARCHAR(50))
BEGIN
  SELECT * FROM ts_moddspqry WHERE c_modnum = p_modnum AND c_ordmrk = 'Y' ORDER BY c_sernum;
END //

CREATE PROCEDURE entsp_tssysreg_getAll()
BEGIN
  SELECT * FROM ts_sysreg;
END //

DELIMITER ;
