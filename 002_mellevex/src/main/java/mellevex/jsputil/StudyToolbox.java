package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.call.singlestudy.DescribeStudyCall;
import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.calretro.rmisubstitute.call.studybatch.StudyDeletorExecutable;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.dcprocessing.DescEntry;
import mellevex.dcprocessing.DescFile;
import mellevex.dcprocessing.Frame;
import mellevex.dcprocessing.Herpa;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.taskd.IMScriptContext;
import mellevex.types.IMType;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.string.IMTypePN;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.util.UserPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class StudyToolbox
{
	private static IMPropsConfigReader EXTRASOPCLUID_CFG;

	static
	{
		EXTRASOPCLUID_CFG = new IMPropsConfigReader(
			IMEnvBase.getEnv("CONF") + "/viewerNotifySOPClasses.prp",
			IMEnvBase.getEnv("DOWNLOAD_HOME") + "/viewerNotifySOPClasses.prp");
	}

	public static void deleteStudy(String styiuid, String user, boolean removeStudy) throws IMException, SQLException
	{
		deleteStudies(new String[] { styiuid }, user, removeStudy, null, false);
	}

	public static void deleteOrder(String ordeiuid, String user)
	{
		String tmpFile = IMEnvBase.getEnv("TMP") + "/cancelorder." + System.currentTimeMillis()
			+ "." + Helper.getCounter();
		Helper.writeTextFile(tmpFile,
			"-t \"(f215,1044)\" -r SQ\n" +
			"-t \"(0020,000d)\" -s \"(f215,1044)\" -r UI -v \"" + ordeiuid + "\"\n");
		Helper.runCommand(
			new String[] {
				IMEnvBase.getEnv("IFACE_HOME") + "/processorder.sh",
				"-f", tmpFile, "-u", user },
			new String[] {
				"HOME=" + IMEnvBase.getEnv("HOME")
			}
		);
		Helper.writeTextFile(tmpFile, null);
	}

	public static void deleteStudies(final String[] styiuid, String user,
		boolean removeStudy, Collection<String> partialObjectList, boolean noBackup)
		throws IMException, SQLException
	{
		if (styiuid == null)
			return;
		if (DotcomConfig.selfDevice().isDbOnly())
		{
			deleteStudiesFromChildren(styiuid, user, removeStudy, partialObjectList, noBackup);
		}
		else
		{
			for (int i = 0; i < styiuid.length; i++)
				deleteStudy(styiuid[i], user, removeStudy, partialObjectList, noBackup);
		}
	}

	static void deleteStudy(final String styiuid, String user,
			boolean removeStudy, Collection<String> partialObjectList, boolean noBackup)
			throws SQLException, IMException
	{
		// Orders are removed through the order processor
		if (isOrder(styiuid))
		{
			deleteOrder(styiuid, user);
		}
		else
		{
			if (noBackup)
			{
				StudyRemover.invalidate(null, styiuid, null, null, user);
			}
			if (partialObjectList != null)
				StudyRemover.partialDelete(null, styiuid, user, partialObjectList);
			else
				StudyRemover.removeStudy(null, styiuid, null, user, removeStudy);
		}
	}

	public static void deleteStudiesFromChildren(final String[] styiuid, String user,
		boolean removeStudy, Collection<String> partialObjectList, boolean noBackup)
		throws IMException
	{
		List<String> studies = new Vector<String>();
		for (final String ss: styiuid)
			try
			{
				if (isOrder(ss) && DotcomConfig.selfDevice().hasMultipleClusters())
					deleteOrder(ss, user);
				else
					studies.add(ss);
			}
			catch (Throwable e)
			{
				Helper.defaultCatch(e);
			}

		try
		{
			BatchStudyCaller.makeCall(
				RMISubstitute.getContext(IMSession.getSession()),
				studies.toArray(new String[studies.size()]),
				new StudyDeletorExecutable(user, removeStudy,
					(partialObjectList == null) ? null :
					partialObjectList.toArray(new String[partialObjectList.size()]), noBackup));
		}
		catch (Exception e)
		{
			Helper.defaultCatch(e);
			throw new IMException("deleting studies on the child devices failed: " + e);
		}
	}

	public static Properties getStudyProperties(String styiuid, String[] fields, IMSession session)
	{
		return getStudyProperties(fields, session, styiuid).get(styiuid);
	}

	public static Map<String, Properties> getStudyProperties(String[] fields, IMSession session,
		String... styiuids
	) {
		Map<String, Properties> styiuid2Prop = new HashMap<String, Properties>();
		if (fields == null)
			return styiuid2Prop;
		if (fields.length > 0)
		{
			TableDescriptor td = new TableDescriptor();
			String[] tables = new String[]{ IMEnvBase.getEnv("STUDYTBL"),
				IMEnvBase.getEnv("OBJECTTBL") };
			td.setFieldManager(
				new IMSQLFieldManager(
					IMEnvBase.getEnv("FIELDSTBL"),
					IMEnvBase.getEnv("TYPESTBL"),
					tables));
			Properties filters = new Properties();
			StringBuilder styiuidlist = new StringBuilder();
			for (String styiuid : styiuids)
			{
				styiuidlist.append(";").append(styiuid);
			}
			filters.setProperty("SYUI", styiuidlist.substring(1));
			WorklistTableParams params = new WorklistTableParams(session.regID);
			params.setDefaultFields(fields);
			params.setDefaultFilters(filters);
			td.setTableParams(params);

			WorklistResult wlr = new WorklistResult(session, td, true, true);
			wlr.setGlobal(true);
			while (wlr.next())
			{
				Properties curr_studyProp = new Properties();
				String currstyiuid = wlr.getValue("SYUI");
				for (int i = 0; i < fields.length; i++)
				{
					String value = wlr.getValue(fields[i]);
					if (value == null) value = "";
					curr_studyProp.setProperty(fields[i], value);
				}
				styiuid2Prop.put(currstyiuid, curr_studyProp);
			}
		}
		return styiuid2Prop;
	}

	public static String getDICOMTag(String filename, final DicomTag dicomTag)
	{
		DicomParser parser = new DicomParser(filename);
		try
		{
			parser.parse();
		}
		catch(Exception e)
		{
			return null;
		}

		DicomItem header = parser.getDataset();
		String value = header.getElementValue(dicomTag);

		if( value != null )
			return value;

		// if not found in main tags look in MFs
		final int private_group = 0xf215;
		final int[] PbR_tags =
				{
						0x101a, 0x1031, 0x1032, 0x1033,
						0x1041, 0x1042, 0x1043, 0x1044,
						0x1062, 0x1063, 0x1064, 0x106a,
						0x1071, 0x107a, 0x107b
				};
		DicomSequence sq;
		for (int i = 0; i < PbR_tags.length; i++)
		{
			sq = (DicomSequence)header.getElement(private_group, PbR_tags[i]);
			if (sq != null)
			{
				for(Enumeration<DicomItem> e = sq.getItems().elements(); e.hasMoreElements();)
				{
					value = e.nextElement().getElementValue(dicomTag);
					if (value != null) return value;
				}
			}
		}

		return null;
	}

	public static String getStudyDir(final String styiuid)
	{
		return RepositoryHandler.getLocation(
			RepositoryHandler.DATA, styiuid);
	}

	public static String[] getPbRs(final String styiuid)
	{
		try
		{
			final String[] result = new File(getStudyDir(styiuid))
				.list(new FilterNames("PbR", 1));
			return (result == null || result.length == 0) ? new String[0] : result;
		}
		catch (Throwable t)
		{
			Helper.DEBUG("StudyToolbox.getPbRs", Helper.throwable2String(t));
			return new String[0];
		}
	}
	
	public static String getStoredFingerprint(String styiuid)
	{
		final File directory = new File(getStudyDir(styiuid));
		final String[] pbrs = getPbRs(styiuid);
		for (int i = 0; i < pbrs.length; i++)
		{
			final String result = getDICOMTag(directory.getAbsolutePath() + "/" + pbrs[i],
				new DicomTag(0xf215, 0x103a));
			if (result != null && result.length() > 0) return result;
		}
		return "";
	}

	private static String getAddedSopClassUidsOrClause()
	{
		EXTRASOPCLUID_CFG.checkAndLoad();
		final String addedSopClassUuids = EXTRASOPCLUID_CFG.getConfiguration()
			.getProperties()
			.getProperty("WatchedSopClasses", "");
		if (addedSopClassUuids.length() == 0) return "";
		return " OR SOPCLUID in (" + addedSopClassUuids + ")";
	}

	public static Properties getStudyDataForLogs(final String styiuid)
	{
		String pname    = null;
		String modality = null;
		Properties p = new Properties();
		try
		{
			final PreparedStatement pst = IMEnv.getDB().prepareStatement(
				"select * from "+ IMEnvBase.getEnv("STUDYTBL") +
					" where STYIUID=?"
				);
			pst.setString(1, styiuid);
			final ResultSet rsdata = pst.executeQuery();
			if (rsdata.first())
			{
				pname      = rsdata.getString("PNAME");
				modality   = rsdata.getString("MODALITY");
			}
			pst.close();
		}
		catch (SQLException e)
		{
			Helper.DEBUG("getStudyDataForLogs()", Helper.throwable2String(e));
		}

		if (pname != null && !"".equals(pname))
			p.setProperty("PNAME", pname);
		if (modality != null && !"".equals(modality))
			p.setProperty("MODALITY", modality);
		return p;
	}

	public static boolean isOrder(final String styiuid)
	{
		String dir = RepositoryHandler.getLocation(
			RepositoryHandler.DATA, styiuid);
		if (dir == null)
			return false;

		return new File(dir + "/.info/order").exists();
	}

	static boolean collectObjectsByRule(String styiuid, String rule, Collection<String> result)
	{
		if ("study".equals(rule))
		{
			addAllStudyObjects(styiuid, result);
		}
		else if ("report".equals(rule))
		{
			RunCommandResult r = Helper.runCommandEx(
				new String[]
					{
						IMEnvBase.getEnv("SR_HOME") + "/bin/listReportObjects",
						"-S", styiuid
					},
				null
			);
			if (r != null && r.getExitCode() == 0)
			{
				StringTokenizer st = new StringTokenizer(r.getOutput());
				while (st.hasMoreTokens())
				{
					result.add(st.nextToken());
				}
			}
			else
			{
				int exitCode  = (r != null) ? r.getExitCode() : -1;
				String stderr = (r != null) ? r.getError()    : "Could not be started";
				Helper.ERRORLOG("collectObjectsByRule",
					"listReportObjects returned error for "+ styiuid +" : "+
					exitCode + " [" + stderr + "]");
				return false;
			}
		}
		return true;
	}

	static boolean addAllStudyObjects(String styiuid, Collection<String> result)
	{
		String[] children = new File(
			RepositoryHandler.getLocation(
				RepositoryHandler.DATA, styiuid)
			).list();
		if( children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (!children[i].startsWith("."))
				{
					result.add(children[i]);
				}
			}
		}
		return true;
	}

	/**
	 * Based on a collection of rules, computes which objects correspond to these rules.
	 * All rules are accepted as a set of positive selections of objects, except
	 * those prefixed with "!" which selects those objects <b>not</b> matching that rule expression -
	 * in other words it is the set difference of all the study objects and the set of objects corresponding
	 * to the (inverted) rule. (Obviously it only makes sense to specify one such inverted rule.)
	 *
	 * @param styiuid the study in context
	 * @param rules the input rules (e.g. "report"), which may be prefixed by "!" to require inversion
	 * @param names input/output parameter: contains the (empty at first) collection of names that fulfill
	 * the rules and in the end is filled with the objects computed fulfilling the rules
	 * @param complementary output parameter: in the end contains the rest of the objects (if so required)
	 * @return false if any error occurred
	 */
	public static boolean collectObjectsByRules(String styiuid, Collection<String> rules,
		Collection<String> names, Collection<String> complementary)
	{
		// this is to remember all study objects and compute the difference only
		// if any of the inverted rules occurs.
		TreeSet<String> allObjects = new TreeSet<String>();
		if (!addAllStudyObjects(styiuid, allObjects))
		{
			return false;
		}

		names.clear();

		if (null != rules)
		{
			for (String ruleWithRef : rules)
			{
				if (ruleWithRef.startsWith("!"))
				{
					String rule = ruleWithRef.substring(1);
					TreeSet<String> result = new TreeSet<String>();
					if (!collectObjectsByRule(styiuid, rule, result))
					{
						return false;
					}

					// reverse rule asks the set difference of all study objects and the result of the
					// selection given by the rule
					TreeSet<String> difference = new TreeSet<String>(allObjects);
					difference.removeAll(result);
					names.addAll(difference);
				}
				else
				{
					if (!collectObjectsByRule(styiuid, ruleWithRef, names))
					{
						return false;
					}
				}
			}
		}

		if (complementary != null)
		{
			complementary.clear();
			complementary.addAll(allObjects);
			complementary.removeAll(names);
		}

		return true;
	}

	/**
	 * Reads the rules from the given file.
	 * Empty lines and comment lines starting with '#' are ignored.
	 * @param ruleFilename the source file name
	 * @return a Collection with the valid lines
	 * @throws IOException in case of I/O error on the given file
	 */
	public static Collection<String> readRulesFromFile(String ruleFilename) throws IOException
	{
		// Read current rules
		File inputFile = new File(ruleFilename);
		if (!inputFile.exists())
		{
			return null;
		}

		TreeSet<String> rules = new TreeSet<String>();
		BufferedReader reader = new BufferedReader(new FileReader(inputFile));
		String line = null;
		do
		{
			line = reader.readLine();
			if (null != line)
			{
				line = line.trim();
				if (!"".equals(line) && !line.startsWith("#"))
				{
					rules.add(line);
				}
			}
		} while (line != null);
		reader.close();

		return rules;
	}

	/**
	 * Add new rules into the given rule file, keeping the existing set of rules stored in the file.
	 * <p>
	 * If any of them equals to "study" then the resulting set will contain only this rule,
	 * as the selection of the entire study obviously subsumes any other rule.
	 * </p>
	 * @param ruleFilename the name of the rule file
	 * @param newRules the new rules to be added (if null, only "study" is added)
	 * @throws IOException in case of I/O problems
	 */
	public static void addRulesToFile(String ruleFilename, Collection<String> newRules) throws IOException
	{
		Collection<String> rules = readRulesFromFile(ruleFilename);
		if (rules == null)
		{
			rules = new TreeSet<String>();
		}

		if (newRules == null)
		{
			rules.add("study");
		}
		else
		{
			rules.addAll(newRules);
		}

		if (rules.contains("study"))
		{
			rules.clear();
			rules.add("study");
		}

		File outputFile = new File(ruleFilename + ".tmp." + Helper.getCounter());
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
		for (String rule : rules)
		{
			writer.write(rule);
			writer.newLine();
		}
		writer.close();
		outputFile.renameTo(new File(ruleFilename));
	}

	/**
	 * Formats the list of the given rules to a log-friendly format.
	 *
	 * @param rules a collection of rules
	 * @return the comma-separated list of the rule strings, empty rule list is marked by "-"
	 */
	public static String rules2log(Collection<String> rules)
	{
		if ((rules == null) || rules.isEmpty() || rules.contains("study"))
		{
			return "-";
		}

		StringBuffer s = new StringBuffer();
		for (String rule : rules)
		{
			s.append(",");
			if (rule.startsWith("!"))
			{
				s.append("non-");
				rule = rule.substring(1);
			}
			s.append(rule);
		}

		if (s.length() > 1)
		{
			return s.substring(1);
		}
		else
		{
			return "-";
		}
	}

	public static String getSourceStudy(String styiuid)
			throws IMException
	{
		StoreState ss = new StoreState(styiuid);
		ss.load();
		return ss.getSourceStudy(true);
	}

	public static String getSourceStudyDB(String styiuid)
		throws SQLException, IMException
	{
		return getSourceStudyDB(styiuid, false);
	}

	public static String getSourceStudyDB(String styiuid, boolean nonLocal)
		throws SQLException, IMException
	{
		try
		{
			PreparedStatement pst =
				IMEnv.getDB().prepareStatement(
						"select SRCSTUDY from "
						+ IMEnvBase.getEnv("STUDYTBL")
						+ " where STYIUID=?");
			pst.setString(1, styiuid);
			ResultSet rs = pst.executeQuery();
			if (rs.next())
			{
				return rs.getString("SRCSTUDY");
			}
		}
		catch (SQLException e)
		{
			if (DotcomConfig.selfDevice().isDbOnly())
				throw e;
		}
		return nonLocal ? null : getSourceStudy(styiuid);
	}

	public static boolean hasShortcut(String srcstudy)
		throws SQLException
	{
		String select = "select STYIUID from "
			+ IMEnvBase.getEnv("STUDYTBL")
				+ " where SRCSTUDY=?"
				+ " AND STYIUID != SRCSTUDY";
		PreparedStatement pst = IMEnv.getDB().prepareStatement(select);
		pst.setString(1, srcstudy);
		return pst.executeQuery().next();
	}

	public static String getStudyDescriptionXML(RMIContext context, String styiuid,
		final String currentURI, final String TMPpath)
		throws IMException, SQLException, IOException, ClassNotFoundException,
			   InterruptedException, RMIException, RedirectCallException
	{
		IMSession session = (context == null) ? IMSession.getSession() : (IMSession)context.getSession();

		if (!WorklistResult.isInAccessList(session, styiuid, TMPpath))
			throw new IMException("study not found");

		String proxyID = Dotcom.getProxyID(null, styiuid, false);
		if (proxyID != null) throw new RedirectCallException(proxyID);

		StringBuilder sb = new StringBuilder();

		String panm     = IMBaseFieldManager.staticGetDbName("PANM");
		String psex     = IMBaseFieldManager.staticGetDbName("PSEX");
		String page     = IMBaseFieldManager.staticGetDbName("PAGE");
		String date     = IMBaseFieldManager.staticGetDbName("DATE");
		String accn     = IMBaseFieldManager.staticGetDbName("ACCN");
		String dscr     = IMBaseFieldManager.staticGetDbName("DSCR");
		String dateborn = IMBaseFieldManager.staticGetDbName("PDOB");
		String SSUI     = IMBaseFieldManager.staticGetDbName("SSUI");

		PreparedStatement pst = IMEnv.getDB().prepareStatement(
			"select "+ panm +","+ page +", "+ psex +","+ date +", "+ accn +", "+ dscr +", "+
				dateborn +", "+ SSUI +
				" from "+ IMEnvBase.getEnv("STUDYTBL")+ " where STYIUID=?" );
		pst.setString(1, styiuid);
		ResultSet rs = pst.executeQuery();
		if( !rs.first() )
			throw new IMException("study not found");

		Properties hash_FrameOfReferenceUIDs = new Properties();
		styiuid = IMType.getValueFromRS(rs, SSUI);
		sb.append("<study studyUID=\"" + styiuid +
			"\" isLocal=\"" + LocalIp.isLocal(currentURI) +
			"\" patientName=\"" +
				URLEncoder.encode( IMTypePN.displayOrdinaryText(IMType.getValueFromRS(rs, panm)), "UTF-8") +
			"\" studyDate=\"" + URLEncoder.encode( IMType.getValueDispFromRS(rs, "DATE"), "UTF-8") +
			"\" patientDOB=\"" + URLEncoder.encode( IMType.getValueDispFromRS(rs, "PDOB"), "UTF-8") +
			"\" studyDesc=\"" + URLEncoder.encode(IMType.getValueFromRS(rs, dscr), "UTF-8") +
			"\" studyAccn=\"" + URLEncoder.encode(IMType.getValueFromRS(rs, accn), "UTF-8") +
			"\" patientAge=\"" + URLEncoder.encode(IMType.getValueFromRS(rs, page), "UTF-8") +
			"\" patientSex=\"" + URLEncoder.encode(IMType.getValueFromRS(rs, psex), "UTF-8") +
			"\">\n");
		rs.close();
		pst.close();

		PreparedStatement seriesPst = IMEnv.getDB().prepareStatement(
			"select distinct SERIUID from Dcobject where STYIUID=? order by SERNUMBER" );
		seriesPst.setString(1, styiuid);
		rs = seriesPst.executeQuery();
		while( rs.next() )
		{
			String serie = rs.getString("SERIUID");
			String moda = IMBaseFieldManager.staticGetDbName("MODA");
			PreparedStatement pst1 = IMEnv.getDB().prepareStatement(
				"select SERDESCR,"+ moda +" from Dcobject where STYIUID=? AND SERIUID=? order by SOPIUID" );
			pst1.setString(1, styiuid);
			pst1.setString(2, serie);
			ResultSet rs1 = pst1.executeQuery();
			rs1.first();
			sb.append("  <serie serieUID=\"" + serie +
				"\" serieDesc=\"" + URLEncoder.encode(IMType.getValueFromRS(rs1, "SERDESCR"), "UTF-8") +
				"\" serieModality=\"" + IMType.getValueFromRS(rs1, moda) +
				"\">\n");
			pst1.close();

			String query = "select FNAME, SOPIUID, SOPCLUID, IROWS, NOOFFRAMES, DOCTYPE, "
				+ IMTypeATNM.isAttachmentClause()
				+ " as ISATT from Dcobject where STYIUID=? AND SERIUID=?"
				+ " order by IMNUMBER,SOPIUID";
			Helper.DEBUG("attachment query:"+query);
			PreparedStatement pst2 = IMEnv.getDB().prepareStatement(query);
			pst2.setString(1, styiuid);
			pst2.setString(2, serie);
			ResultSet rs2 = pst2.executeQuery();
			while( rs2.next() )
			{
				if (rs2.getBoolean("ISATT"))
				{
					UserPreferences prefs = new UserPreferences(session.regID);
					prefs.load();
					String show_scanned = null;
					try
					{
						show_scanned = prefs.getPreference("webviewer_show_scanned");
					}
					catch (IllegalArgumentException ignored)
					{
					}

					if (!"true".equals(show_scanned)
						|| (AttachmentManager.getAccess(rs2.getString("DOCTYPE"), session.regID, AttachmentManager.LOCATION.WEBVIEWER)
								== AttachmentManager.ACCESS.NO))
					{
						continue;
					}
				}

				String fname = rs2.getString("FNAME");
				String object_head = "    <object objectUID=\"" + rs2.getString("SOPIUID") +
					"\" DOCTYPE=\"" + rs2.getString("DOCTYPE") +
					"\" SOPClassUID=\"" + rs2.getString("SOPCLUID") +
					"\" fileName=\"" + fname +
					"\" objectType=\"";
				if( (rs2.getInt("IROWS")) > 0 && (rs2.getInt("NOOFFRAMES")) > 0 )
				{
					try
					{
						DescFile df = new DescFile(styiuid, fname);
						df.load();
						DescEntry de = df.firstElement();
						sb.append(object_head);
						sb.append("image\" imageWidth=\"" + de.getColumns() +
							"\" imageHeight=\"" + de.getRows() +
							"\" rescaleIntercept=\"" + de.getRescaleIntercept() +
							"\" rescaleSlope=\"" + de.getRescaleSlope() +
							"\" spacingX=\"" + de.getPixelSpacingX() +
							"\" spacingY=\"" + de.getPixelSpacingY() +
							"\" windowWidth=\"" + de.getWindowWidth() +
							"\" windowCenter=\"" + de.getWindowCenter() + "\">\n" );
						for( Iterator<DescEntry> i = df.iterator(); i.hasNext(); )
						{
							DescEntry frameEntry = i.next();
							sb.append("      <frame frameNum=\""+ frameEntry.getFrameNumber() +
								"\" bitDepth=\""+ frameEntry.getDepth() + "\" imageType=\""+ frameEntry.getImageType()+"\"");

							// geometry attributes are taken from the first entry of the object
							String frameOfRefUID = de.getFrameOfReferenceUID();
							String imagePosition = de.getImagePositionPatient();
							String imageOrientation = de.getImageOrientationPatient();
							String patientOrientation = de.getPatientOrientation();
							if (frameOfRefUID != null)
							{
								String mappedFrameOfRef = hash_FrameOfReferenceUIDs.getProperty(frameOfRefUID);
								if (mappedFrameOfRef == null)
								{
									mappedFrameOfRef = "" + hash_FrameOfReferenceUIDs.size();
								}
								hash_FrameOfReferenceUIDs.setProperty(frameOfRefUID, mappedFrameOfRef);
								sb.append(" reference=\"").append(mappedFrameOfRef).append("\"");
							}
							if (imagePosition != null)
							{
								sb.append(" position=\"").append(imagePosition.replace('\\', ';')).append("\"");
							}
							if (imageOrientation != null)
							{
								sb.append(" orientation=\"").append(imageOrientation.replace('\\', ';')).append("\"");
							}
							if (patientOrientation != null)
							{
								sb.append(" patientOrientation=\"").append(patientOrientation.replace('\\', ';')).append("\"");
							}
							List<ERImaMellevex> ima = getImaContent(styiuid, fname + "_" + frameEntry.getFrameNumber());
							if(ima == null)
							{
								sb.append("/>\n");
								continue;
							}
							if (ima.size() > 0)
							{
								sb.append(">\n");
								for (int idx = 0; idx < ima.size(); idx++) {
									sb.append("       <ima>\n");
									List<String> annotations = ima.get(idx).annotations;
									for (int idx2 = 0; idx2 < annotations.size(); idx2++) {
										String annotation = annotations.get(idx2);
										sb.append("        <annotation string=\"" + annotation + "\"/>\n");
									}
									sb.append("       </ima>\n");
								}
								sb.append("      </frame>\n");
							} else {
								sb.append("/>\n");
							}
						}

						sb.append("    </object>\n");
					}
					catch(Throwable t)
					{
						Helper.ERRORLOG("error with object: "+fname+": "+t.getMessage());
					}
				} else if( (rs2.getString("SOPCLUID")).equals("1.2.840.10008.5.1.4.1.1.11.1") ) { // Presentation State
					List<AbstractMap.SimpleEntry<String, ERPSgMellevex>> psg_list = getPSgContent(styiuid, fname);
					if (psg_list == null) {
						continue;
					}
					sb.append(object_head);
					sb.append("psg");
					if (psg_list.size() > 0)
					{
						ERPSgMellevex pse=psg_list.get(0).getValue();
						sb.append("\" name=\"" + pse.name + "\"");
					}
					else
					{
						sb.append("\"");
					}
					sb.append(">\n");

					for (int idx = 0; idx < psg_list.size(); idx++)
					{
						sb.append("     <reference_frame id=\"" + psg_list.get(idx).getKey() + "\">\n");
						List<String> annotations = psg_list.get(idx).getValue().annotations;
						for (int idx2 = 0; idx2 < annotations.size(); idx2++) {
							String annotation = annotations.get(idx2);
							sb.append("      <annotation string=\"" + annotation + "\"/>\n");
						}
						sb.append("     </reference_frame>\n");
					}
					sb.append("    </object>\n");
				} else {
					sb.append(object_head);
					sb.append("other\">\n");
					sb.append("    </object>\n");
				}
			}
			pst2.close();
			sb.append("  </serie>\n");
		}
		seriesPst.close();
		sb.append("</study>");

		return sb.toString();
	}

	private static List<ERImaMellevex> getImaContent(String styiuid, String fname)
	{
		List<ERImaMellevex> result = new ArrayList<ERImaMellevex>();

		String procDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, styiuid, false);
		File path = new File(procDir);
		if (!path.exists())
		{
			Helper.ERRORLOG(procDir+"does not exist!");
			return null;
		}
		else
		{
			File mainImaFile = new File(procDir + "/" + fname + ".ima");
			if( mainImaFile.exists() )
			{
				getImaContent(styiuid, mainImaFile, result);
			}

			int counter=1;
			File extraImaFile;
			while ((extraImaFile = new File(procDir + "/" + fname + ".ima" + counter)).exists())
			{
				getImaContent(styiuid, extraImaFile, result);
				counter++;
			}
		}

		return result;
	}

	private static void getImaContent(String styiuid, File imaFile, List<ERImaMellevex> result)
	{
		if (!imaFile.exists())
		{
			Helper.ERRORLOG("StudyToolbox getImaContent: file: " + imaFile.toString() + " does not exist!");
			return;
		}

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(imaFile));
		}
		catch (FileNotFoundException e1)
		{
			Helper.ERRORLOG("File not found:" + imaFile.toString());
			return;
		}
		ERImaMellevex curr_ima = new ERImaMellevex();
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if ( isAnnotation(line) )
					curr_ima.annotations.add(line);
			}
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("Error reading File:" + imaFile.toString() +
				" " + e.getMessage());

			try
			{
				reader.close();
			}
			catch (IOException ee)
			{
				Helper.ERRORLOG(ee.getMessage());
			}
			return;
		}
		try
		{
			reader.close();
		}
		catch (IOException e1)
		{
			Helper.ERRORLOG(e1.getMessage());
		}
		result.add(curr_ima);
	}

	private static List<AbstractMap.SimpleEntry<String, ERPSgMellevex>> getPSgContent(String styiuid, String fname)
	{
		List<AbstractMap.SimpleEntry<String, ERPSgMellevex>> psg_list = new ArrayList<AbstractMap.SimpleEntry<String, ERPSgMellevex>>();

		String procDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, styiuid, false);
		File dir = new File(procDir);
		if (!dir.exists())
		{
			Helper.ERRORLOG(procDir+"does not exist!");
			return null;
		}
		File file = new File(procDir + "/" + fname);
		if( !file.exists() )
		{
			Helper.ERRORLOG("Warning: " + file.toString() + " does not exist! Recreating");

			try
			{
				DescFile descFile = new DescFile(styiuid, fname);
				descFile.load();
			}
			catch (Exception e)
			{
				Helper.ERRORLOG("DescFile load error: " + e.getMessage());
			}
			if( !file.exists() )
			{
				Helper.ERRORLOG("File: " + file.toString() + " does not exist!");
				return null;
			}
		}
		BufferedReader reader = null;
		String name = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
		}
		catch (FileNotFoundException e1)
		{
			Helper.ERRORLOG("File not found:" + file.toString());
			return null;
		}
		String line;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				if ( line.contains("\\ID+"+styiuid) )
				{
					int idx_ID = line.indexOf("\\ID+"+styiuid);
					ERPSgMellevex curr_psg = new ERPSgMellevex();
					String sourceStartingAtStudyId = line.substring(idx_ID);
					if (name == null)
					{
						name = line.substring(line.substring(0, idx_ID).lastIndexOf("\u0000") + 1, idx_ID);
					}
					curr_psg.name = name;
					line = sourceStartingAtStudyId.substring(0, sourceStartingAtStudyId.indexOf("\u0000"));
					line = Helper.URLDecode(line);
					String curr_line;
					while (line.contains("\n"))
					{
						curr_line = line.substring(0, line.indexOf("\n"));
						line = line.substring(line.indexOf("\n") + 1);
						if ( curr_line.startsWith("\\ID ") )
						{
							curr_psg = new ERPSgMellevex();
							if (name != null) curr_psg.name = name;
							String temp = curr_line.substring(curr_line.indexOf(styiuid + "/") + styiuid.length() + 1);
							temp = temp.substring(temp.indexOf(".") + 1);
							psg_list.add(new AbstractMap.SimpleEntry<String, ERPSgMellevex>(temp, curr_psg));
						} else if ( isAnnotation(curr_line) )
							curr_psg.annotations.add(curr_line);
					}
				}
			}
			reader.close();
			return psg_list;
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("Error reading File:" + file.toString() +
				" " + e.getMessage());

			try
			{
				reader.close();
			}
			catch (IOException ee)
			{
				Helper.ERRORLOG(ee.getMessage());
			}
			return null;
		}
	}

	private static boolean isAnnotation(String line) {
		return line.startsWith("ruler") || line.startsWith("angle") || line.startsWith("oval") || line.startsWith("text")
					   || line.startsWith("pointer") || line.startsWith("free") || line.startsWith("cobangle")
					   || line.startsWith("houns");
	}

	public static String getStudyDescriptionXML(String styiuid, final String currentURI,
		final String TMPpath)
			throws IMException, SQLException, IOException, ClassNotFoundException,
				   InterruptedException, RMIException
	{
		return (String)RMISubstitute.invoke(null,
			new DescribeStudyCall(styiuid, currentURI, TMPpath)
			);
	}

	public static boolean sendReportToRIS(String styiuid, String fullpath_toReportPdf, String executable)
	{
		Vector<String> cmd = new Vector<>();
		cmd.add(IMEnvBase.getEnv("HL7_HOME") + "/bin/createORUMessage.sh");
		cmd.add("-s");
		cmd.add("-S"); cmd.add(styiuid);
		cmd.add("-f"); cmd.add(fullpath_toReportPdf);
		cmd.add("-m"); cmd.add("REPORT");
		cmd.add("-e"); cmd.add(executable);

		Helper.INFOLOG("SendReport: " + cmd.toString());
		RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]));
		if (r.getExitCode() != 0) return false;

		return true;
	}

	static boolean sendReportToRIS(String styiuid) throws SQLException
	{
		String reportdir    = RepositoryHandler.getLocation(
			IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"), styiuid);
		if (reportdir == null) return false;

		String isql = "select FNAME, ISTATUS from "+IMEnvBase.getEnv("REPORTTBL")+
							" natural join "+IMEnvBase.getEnv("OBJECTTBL") +
							" where SRCSTUDY=? ";
		PreparedStatement ipst1 = IMEnv.getDB().prepareStatement(isql);
		ipst1.setString(1, styiuid);
		ResultSet rs1 = ipst1.executeQuery();
		boolean result = true;
		while (rs1.next())
		{
			String fname   = rs1.getString("FNAME");
			String istatus = rs1.getString("ISTATUS");
			Vector<String> cmd = new Vector<>();
			cmd.add(IMEnvBase.getEnv("HL7_HOME")+"/bin/createORUMessage.sh");
			cmd.add("-s");
			cmd.add("-S"); cmd.add(styiuid);
			cmd.add("-f"); cmd.add(reportdir+"/"+fname);
			cmd.add("-m"); cmd.add("REPORT");
			cmd.add("-e");
			if( "APPROVED".equals(istatus) ) cmd.add("HL7_REPORT_APPROVED");
			else cmd.add("HL7_REPORT_PRELIMINARY");
			Helper.INFOLOG("SendReport: "+cmd.toString());
			RunCommandResult r = Helper.runCommandEx( cmd.toArray(new String[0]) );
			if (r.getExitCode() != 0) result = false;
		}
		rs1.close();
		return result;
	}

	// to be accessed via RMI
	public static Boolean rmiSendReportToRIS(RMIContext context, String styiuid)
		throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
	{

		if (DotcomConfig.selfDevice().isDbOnly())
		{
			StoreState ss = new StoreState(styiuid);
			ss.load();
			String owndev = ss.getAttribute("OwnerDevice", "NULL");
			if ("NULL".equals(owndev)) throw new IMException(
				"Ownerdevice could not be detected for study "+styiuid);
			return (Boolean)RMISubstitute.invokeThere(context, owndev,
					StudyToolbox.class, "rmiSendReportToRIS", new Object[] { styiuid });
		}
		else
		{
			return new Boolean(sendReportToRIS(styiuid));
		}
	}

	public static boolean sendOrderUpdateToRIS(String styiuid, boolean final_status)
	{
		String reportdir = RepositoryHandler.getLocation(
			IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"), styiuid);
		if (reportdir == null)
			return false;
		Vector<String> cmd = new Vector<>();
		cmd.add(IMEnvBase.getEnv("HL7_HOME")+"/bin/createORMMessage.sh");
		cmd.add("-s");
		cmd.add("-S"); cmd.add(styiuid);
		cmd.add("-m"); cmd.add("ORDER");
		cmd.add("-e");
		if (final_status) cmd.add("HL7_ORDER_COMPLETED");
		else cmd.add("HL7_ORDER_UPDATED");
		Helper.INFOLOG("SendOrder: "+cmd.toString());
		RunCommandResult r = Helper.runCommandEx( cmd.toArray(new String[0]) );
		if (r.getExitCode() != 0) return false;
		return true;
	}

	// to be accessed via RMI
	public static Boolean rmiSendOrderToRIS(RMIContext context, String styiuid)
		throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
	{
		if (DotcomConfig.selfDevice().isDbOnly())
		{
			StoreState ss = new StoreState(styiuid);
			ss.load();
			String owndev = ss.getAttribute("OwnerDevice", "NULL");
			if ("NULL".equals(owndev)) throw new IMException(
					"Ownerdevice could not be detected for study "+styiuid);
			return (Boolean)RMISubstitute.invokeThere(context, owndev,
					StudyToolbox.class, "rmiSendOrderToRIS", new Object[] { styiuid });
		}
		else
			return new Boolean(sendOrderUpdateToRIS(styiuid, false));
	}

	public static boolean studyExists(String styiuid) throws SQLException
	{
		String studydir = getStudyDir(styiuid);
		if (studydir != null) return true;

		PreparedStatement ipst1 = IMEnv.getDB().prepareStatement(
			"select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+
				" where STYIUID=?");
		ipst1.setString(1, styiuid);
		ResultSet rs1 = ipst1.executeQuery();
		boolean result = rs1.next();
		rs1.close();
		return result;
	}

	public static boolean startStorescpRegTask(IMScriptContext icontext,
		String styiuid, String objectfilename, String imageid,
		String taskUser,
		ReindexMode reindexMode)
	{
		boolean result = ReferenceCounter.addReference("OBJECTFILE", 
			styiuid+"/"+objectfilename, "storescp_reg");
		if (!result)
			return false;
		result = ReferenceCounter.addReference("STUDYDIR",
				styiuid, "storescp_reg");
		if (!result)
		{
			ReferenceCounter.removeReference("OBJECTFILE",
				styiuid+"/"+objectfilename,
				"storescp_reg");
			return false;
		}
		if (reindexMode.equals(ReindexMode.OPT_NONE) && !ReferenceCounter.addReference("STORESCPREG",
			styiuid+"_"+objectfilename, "stored"))
		{
			ReferenceCounter.removeReference("OBJECTFILE",
				styiuid+"/"+objectfilename,
				"storescp_reg");
			ReferenceCounter.removeReference("STUDYDIR",
				styiuid, "storescp_reg");
			return false;
		}
		if (icontext == null) icontext = new IMScriptContext();
		StringBuilder csb = new StringBuilder(256);
		csb.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
		csb.append(".StorescpReg ");
		csb.append(reindexMode.getOption()).append(" ");
		csb.append("-f \"").append(objectfilename);
		csb.append("\" -s \"").append(styiuid).append("\"");
		if (imageid != null)
		{
			csb.append(" -i \"").append(imageid).append("\"");
		}
		result = icontext.createChildTask("STORESCP_REG",
				  csb.toString(), "class", taskUser);
		if (!result)
		{
			ReferenceCounter.removeReference("OBJECTFILE",
				styiuid+"/"+objectfilename,
				"storescp_reg");
			ReferenceCounter.removeReference("STUDYDIR",
				styiuid, "storescp_reg");
			if (reindexMode.equals(ReindexMode.OPT_NONE))
				ReferenceCounter.removeReference("STORESCPREG",
					styiuid+"_"+objectfilename, "stored");
			return false;
		}
		return true;
	}

	public static boolean startStorescpRegTask(IMScriptContext icontext,
		String styiuid, String objectfilename,
		String taskUser,
		ReindexMode reindexMode)
	{
		return startStorescpRegTask(icontext, styiuid,
			objectfilename, null, taskUser, reindexMode);
	}

	public static WorklistResult getSingleStudyResult(IMSession session, String styiuid)
	{
		if (styiuid == null)
		{
			return null;
		}

		TableDescriptor td = new TableDescriptor();
		WorklistTableParams params = new WorklistTableParams(session.imRequest, session.regID);
		params.setDefaultFields(EditToolbox.allDbColids.toArray(new String[0]));

		if (styiuid != null)
		{
			Properties filters = new Properties();
			filters.setProperty("SYUI", styiuid);
			params.setDefaultFilters(filters);
		}

		td.setTableParams(params);
		params.setCalcOnDemand();

		WorklistResult result = new WorklistResult(session, td);
		result.setGlobal(true);
		return result;
	}

	public static void generateBlueLineSRs(String styiuid, Collection<String> objectNames,
			File inputFile, File oldBlueLine, File newBlueLine) throws IOException, SQLException
	{
		Herpa herpa = new Herpa(styiuid, objectNames, true);
		File outputFile = new File(inputFile.getAbsolutePath() + ".bluelinedata");

		herpa.applyChangesFrom(oldBlueLine, newBlueLine);

		FileOutputStream fos = new FileOutputStream(outputFile);
		try
		{
			herpa.writeTo(fos, true);

			fos.close();

			Vector<String> cmd = new Vector<>();
			cmd.add(IMEnv.getEnv("SR_HOME") + "/bin/createBlueLineSR");
			cmd.add("+f"); cmd.add(inputFile.getAbsolutePath());
			cmd.add("-s"); cmd.add(styiuid);
			cmd.add(outputFile.getAbsolutePath());

			RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
			Helper.DEBUG(Helper.toString(cmd) + " returned " + result.getExitCode());
		}
		finally
		{
			outputFile.delete();
			herpa.cleanupTempDir();
		}
	}

	/**
	 * Annotations of a presentation state for one referenced frame.
	 */
	static class ERPSgMellevex
	{
		public String name;

		public List<String> annotations = new ArrayList<String>();

		public ERPSgMellevex() { }
	}

	static class ERImaMellevex
	{
		public List<String> annotations = new ArrayList<String>();

		public ERImaMellevex() { }
	}

	private static File createTempDirectory() throws IOException {
		File tmpFile = File.createTempFile("putDicomFile", Long.toString(System.nanoTime()),
			new File(IMEnvBase.getEnv("TMP")));
		if (!tmpFile.delete()) {
			throw new IOException("Could not delete temp file: " + tmpFile.getAbsolutePath()); }
		if (!tmpFile.mkdir()) {
			throw new IOException("Could not create temp directory: " + tmpFile.getAbsolutePath()); }
		return tmpFile;
	}

	public static RmiObjectFingerprint putDicomFile(RMIContext context, FileResource fileResource, String styiuid) throws Exception
	{
		File tmpDir = null;
		String myFilePath = null;
		if (fileResource.getDeviceToward() == null)
		{
			myFilePath = fileResource.getAbsolute().getAbsolutePath();
		}
		else
		{
			tmpDir = createTempDirectory();
			RmiFileTransfer.fetchResource(fileResource, false, tmpDir);
			myFilePath = new File(tmpDir, fileResource.getFileName()).getAbsolutePath();
		}

		String[] cmd = { IMEnvBase.getEnv("SR_HOME") + "/bin/saveUploaded", myFilePath };
		Helper.DEBUG("putDicomFile", "" + cmd[0] + " " + cmd[1]);
		RunCommandResult result = Helper.runCommandEx(cmd, null);
		if (tmpDir != null)
		{
			new File(myFilePath).delete();
			tmpDir.delete();
		}
		if (0 == result.getExitCode())
		{
			Properties props = new Properties();
			props.load(new StringReader(result.getOutput()));
			String objectuid = props.getProperty("SOPInstanceUID");
			String classuid = props.getProperty("SOPClassUID");
			boolean isimage = "true".equals(props.getProperty("IsImage"));
			String acqDate = props.getProperty("PBAcquisitionDate");
			String acqTime = props.getProperty("PBAcquisitionTime");

			IMSession session = (IMSession) context.getSession();
			OperLogEntry operLog = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "uploadFromViewer");
			operLog.setBasicStudyFields(session, styiuid);
			StringBuilder msg = new StringBuilder(256);
			String value;

			value = props.getProperty("FileName");
			if (value != null) {
				operLog.setField(OperLogEntry.FIELD.FNAME, value);
				msg.append(";FileName:").append(value);
			}

			value = classuid;
			if (value != null)
			{
				operLog.setField(OperLogEntry.FIELD.CHANGES, value);
				msg.append(";SOPClass:").append(value);
			}

			if (msg.length() > 1) {
				operLog.setField(OperLogEntry.FIELD.MESSAGE, msg.substring(1));
			}

			if (session.regID != null) {
				operLog.setField(OperLogEntry.FIELD.USER, session.regID);
			}

			operLog.log(new Syslog("putDicomFile.jsp", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), 6);

			return new RmiObjectFingerprint(objectuid, classuid, isimage, acqDate, acqTime);
		}
		else
		{
			Helper.ERRORLOG("sr/bin/saveUploaded failed: " + result.toString());
		}
		return null;
	}

	public static float[] getImageLightDataStatic( IMSession session, String imageID, String styiuid, float[] rectPoints )
	{
		RMIContext context = null;
		try {
			context = RMISubstitute.getContext(session);
		} catch (IMException e) {
			Helper.ERRORLOG(e.getMessage());
		}

		return getImageLightDataStatic(context, imageID, styiuid, rectPoints);
	}

	public static float[] getImageLightDataStatic( RMIContext context, String imageID, String styiuid, float[] rectPoints )
	{
		String proxyID = null;
		try {
			proxyID = Dotcom.getProxyID((IMSession) context.getSession(), styiuid, false);
			if (proxyID != null) {
				return (float[])RMISubstitute.invokeThere(null, proxyID,
						StudyToolbox.class, "getImageLightDataStatic",
						new Object[]{imageID, styiuid, rectPoints});
			}
		} catch (IMException e) {
			Helper.ERRORLOG(e.getMessage());
			return null;
		} catch (SQLException e) {
			Helper.ERRORLOG(e.getMessage());
			return null;
		} catch (ClassNotFoundException e) {
			Helper.ERRORLOG(e.getMessage());
			return null;
		} catch (RMIException e) {
			Helper.ERRORLOG(e.getMessage());
			return null;
		} catch (IOException e) {
			Helper.ERRORLOG(e.getMessage());
			return null;
		}

		Frame frame = GetFrame(imageID);
		String ima = frame.getImageFileName().substring(frame.getImageFileName().lastIndexOf("/")+1);
		String fileName = ima.substring(0, ima.lastIndexOf("_"));

		DescFile descFile= new DescFile(styiuid, fileName);
		double RescaleIntercept = 0d;
		double RescaleSlope = 1d;
		try {
			descFile.load();
			DescEntry descEntry= descFile.firstElement();
			RescaleIntercept= descEntry.getRescaleIntercept();
			RescaleSlope= descEntry.getRescaleSlope();
		} catch (InterruptedException e) {
			Helper.ERRORLOG(e.getMessage());
		} catch (IOException e) {
			Helper.ERRORLOG(e.getMessage());
		}


		int left = (int)Math.min(rectPoints[0], rectPoints[3]);
		int top = (int)Math.min(rectPoints[1], rectPoints[4]);
		int width = (int)Math.max(rectPoints[0], rectPoints[3]) - left;
		int height = (int)Math.max(rectPoints[1], rectPoints[4]) - top;

		if (left + width <= 0 || top + height <= 0) {
			float mean = (float)RescaleIntercept;
			return new float[] {mean, 0f};
		}

		// the region is an ellipse inscribed in the rectangle, given by its two foci
		int focusDist = (int)Math.sqrt( Math.abs((width/2) * (width/2) - (height/2) * (height/2)) );
		int[] cPoint = new int[2];
		cPoint[0] = width/2;
		cPoint[1] = height/2;
		int[] f1 = null;
		int[] f2 = null;
		float dist = 0;
		if (height > width) {
			f1 = new int[2];
			f1[0] = width/2;
			f1[1] = height/2 - focusDist;
			f2 = new int[2];
			f2[0] = width/2;
			f2[1] = height/2 + focusDist;
			dist = (float)(2 * Math.sqrt(focusDist * focusDist + (width/2) * (width/2)));
		} else if (height < width) {
			f1 = new int[2];
			f1[0] = width/2 - focusDist;
			f1[1] = height/2;
			f2 = new int[2];
			f2[0] = width/2 + focusDist;
			f2[1] = height/2;
			dist = (float)(2 * Math.sqrt(focusDist * focusDist + (height/2) * (height/2)));
		} else {
			dist = width/2;
		}

		if (width == 0 || height == 0)
			return null;
		byte[] byteArray = GetBytes(imageID, left, top, width, height);

		int bytesPerPixel = byteArray.length / (width*height);

		double avg = 0d;
		double diff = 0d;
		double pixelValue = 0d;
		if (bytesPerPixel == 3) {
			pixelValue = ((byteArray[0]&0xFF) + (byteArray[1]&0xFF) * 2 + (byteArray[2]&0xFF))/4;
		} else if (bytesPerPixel == 2) {
			pixelValue = (byteArray[0]&0xFF) * 256 + (byteArray[1]&0xFF);
		} else if (bytesPerPixel == 1) {
			pixelValue = byteArray[0]&0xFF;
		} else {
			Helper.ERRORLOG("StudyToolbox error: unexpected bytes per pixel BPP="+bytesPerPixel);
			return null;
		}
		double max = pixelValue;
		double min = pixelValue;

		int[] co2d = new int[width * height];
		for (int j = 0; j<co2d.length; j++) {
			if (bytesPerPixel == 3) {
				co2d[j] = ((byteArray[j*3]&0xFF) + (byteArray[j*3+1]&0xFF) * 2 + (byteArray[j*3+2]&0xFF))/4;
			} else if (bytesPerPixel == 2) {
				co2d[j] = ((byteArray[j*2]&0xFF) | ((byteArray[j*2+1]&0xFF) << 8));
			} else if (bytesPerPixel == 1) {
				co2d[j] = byteArray[j]&0xFF;
			}

			if (RescaleSlope != 1d && RescaleSlope != 0d) {
				co2d[j] = (int)(co2d[j] * RescaleSlope);
			}
			if (RescaleIntercept != 0d) {
				co2d[j] = (int)(co2d[j] + RescaleIntercept);
			}
		}


		int n = 0;
		for (int j = 0; j<co2d.length; j++) {
			int[] currPoint = new int[2];
			currPoint[0] = j%width;
			currPoint[1] = j/width;

			boolean include = true;
			if (f1 == null) {
				if (dist(currPoint, cPoint) > dist) include = false;
			} else {
				if ((dist(currPoint, f1) + dist(currPoint, f2)) > dist) include = false;
			}
			if (include == false) continue;

			if (min > co2d[j]) min = co2d[j];
			if (max < co2d[j]) max = co2d[j];
			n++;

			if (n == 1) {
				avg = co2d[j];
			} else {
			    avg = avg + (co2d[j] - avg) / n;
			    diff = diff + (co2d[j] - avg) * (co2d[j] - avg) / (n - 1) - (diff / n);
			}
		}

		double stdDev = Math.sqrt(diff);

		return new float[] {(float)avg, (float)stdDev};
	}

	private static float dist(int[] p1, int[] p2) {
		return (float)Math.sqrt((p1[0] - p2[0])*(p1[0] - p2[0]) + (p1[1] - p2[1])*(p1[1] - p2[1]));
	}

	public static Frame GetFrame(String imageID) {
		Frame frame = null;
		try	{
			frame= new Frame(imageID, false);
			frame.checkAndCreateImage();
			frame.checkAndReadDesc();
		} catch (Throwable t) {
			Helper.ERRORLOG(Helper.toString(t));
		}
		return frame;
	}

	public static byte[] GetBytes(String imageID, int r_left, int r_top, int r_width, int r_height) {
		Frame frame= GetFrame(imageID);

		int w = Integer.parseInt(frame.getImageWidth());
		int h = Integer.parseInt(frame.getImageHeight());
		boolean image128x128= imageID.contains("128x128t");
		boolean image256x256= imageID.contains("256x256t");

		int width_= w;
		int height_= h;
		if (image128x128) {
			width_ = 128;
			height_ = 128;
		}
		if (image256x256) {
			width_ = 256;
			height_ = 256;
		}

		int depth= Integer.parseInt(frame.getImageBPP())/8;
		if (image128x128 || image256x256 || depth == 1) {
			File tf_= new File(frame.getImageFileName());

			// an 8 bit image stored with more bytes than pixels is RGB
			if (depth==1 && tf_.length() > (width_*height_)) depth= 3;
			if (image128x128 || image256x256) {
				int d= 128;
				if (image256x256) d= 256;
				long rem_= tf_.length() / (d*depth);
				if (rem_ < d)
					if (w > h) height_= (int)rem_;
					else width_= (int)rem_;
			}
		}

		w= width_;
		h= height_;

		byte[] allPixelData= new byte[r_width * r_height * depth];
		byte[] filler= new byte[r_width * depth];
		Arrays.fill(filler, (byte)0);


		int offset = 0;
		FileInputStream fis;
		try {
			fis = new FileInputStream(frame.getImageFileName());
		} catch (Throwable t) {
			Helper.ERRORLOG(Helper.toString(t));
			return null;
		}
		int line_number = Math.min(r_top, 0);
		while (r_top > line_number) {
			try {
				fis.skip(w * depth);
			} catch (Throwable t) {
				Helper.ERRORLOG(Helper.toString(t));
				return null;
			}
			line_number++;
		}

		for (int i = 0; i < r_height; i++) {
			if (line_number < 0 || line_number >= h) {
				System.arraycopy(filler, 0, allPixelData, offset, r_width * depth);
				offset += r_width * depth;
				line_number++;
			} else {
				int linewidth = 0;
				line_number++;
				int opos = r_left;
				while (linewidth < r_width)	{
					if (opos < 0) {
						System.arraycopy(filler, 0, allPixelData, offset, -opos * depth);
						offset += -opos * depth;
						linewidth += -opos;
						opos = 0;
					} else if (opos >= w) {
						System.arraycopy(filler, 0, allPixelData, offset, (r_width - linewidth) * depth);
						offset += (r_width - linewidth) * depth;
						break;
					} else {
						int cbl = Math.min(w - opos, r_width - linewidth);

						try {
							fis.skip(opos * depth);
							fis.read(allPixelData, offset, cbl * depth);
							offset += cbl * depth;
							opos += cbl;
							linewidth += cbl;
						} catch (Throwable t) {
							Helper.ERRORLOG(Helper.toString(t));
							return null;
						}

						try {
							fis.skip((w-opos) * depth);
						} catch (Throwable t) {
							Helper.ERRORLOG(Helper.toString(t));
							return null;
						}
					}
				}
			}
		}

		try {
			fis.close();
		} catch (IOException e) {
			Helper.ERRORLOG(e.getMessage());
		}

		return allPixelData;
	}

}
