/*
 * Finds per-image annotation files in a study's processed repository directory and reads them. An
 * image ID "study/name" is split into a study directory and a base file "name.ima". The base file
 * is tried first, then numbered files after it, each lookup going through checkIma. getIma keeps
 * each file's annotation lines, getImaUrl returns one file's full text, and getImaForImage hands
 * each found file to makeImaLib and the image.
 */
package com.calretro.epvweb.server.ima;

import com.calretro.epvweb.epvlib.erbase.ERImaLib;
import com.calretro.epvweb.server.ERImageServer;
import com.calretro.epvweb.shared.ima.ERIma;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ERImaParser
{

	public static void getImaForImage(ERImageServer img) {
		
		String imageID = img.getImageID();
		Debug("looking up ima files for img:"+imageID);
		// The ID must contain a "/", otherwise substring(0, -1) throws; for "S1/img5" the study is
		// "S1" and the base name "img5.ima".
		String studyID = imageID.substring(0,imageID.indexOf("/"));
		imageID = imageID.substring(imageID.indexOf("/")+1);
		String imaName = imageID+".ima";
		File ima = checkIma(imaName,studyID);
		if(ima!=null)
		{
			Debug("file "+imaName+" EXISTS!");
			img.addIma(makeImaLib(ima));
		}

		// The index goes after the extension ("img5.ima1", "img5.ima2"), and the loop stops at the
		// first gap, so with .ima1 and .ima3 present only .ima1 is used.
		for(int index=1;(ima = checkIma(imaName+index, studyID))!=null;index++)
		{
			Debug("file "+imaName+index+" EXISTS!");
			img.addIma(makeImaLib(ima));
		}
		
		return;	
		
	}
	
	private static ERImaLib makeImaLib(File f){
		ERImaLib ret = new ERImaLib();
		
		return null;
	}
	
	/**
	 * Debug messages are written through the error log with a class prefix.
	 */
	private static void Debug(String s)
	{
		Helper.ERRORLOG("ERImaParser: "+s);
	}
	
	public static String getImaUrl(String imageID)
	{
		String studyID = imageID.substring(0,imageID.indexOf("/"));
		imageID = imageID.substring(imageID.indexOf("/")+1);
		String imaName = imageID+".ima";
		// Only the base file and the file with suffix 1 are tried; the first one found supplies
		// the text.
		File ima = checkIma(imaName,studyID);
		if(ima!=null)
		{
			Helper.DEBUG("URL "+imaName+" EXISTS!");
			return parseImaFileUrl(ima);
		}
		int index = 1;
		ima = checkIma(imaName+String.valueOf(index),studyID);
		if(ima!=null)
		{
			Helper.DEBUG("URL "+imaName+" EXISTS!");
			return parseImaFileUrl(ima);
		}
		return null;
	}
	
	/**
	 * Returns the whole file with every line, the last included, ending in "\n"; an empty file
	 * gives "" and an open or read failure gives null.
	 */
	private static String parseImaFileUrl(File ima) {
		String ret = "";
		Helper.DEBUG("URL parsing file:"+ima.getName());
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(ima));
		} catch (FileNotFoundException e)
		{
			Helper.ERRORLOG("File not found:"+ima.toString());
			return null;
		}
		String line;
		try
		{
			while((line = br.readLine())!=null)
			{
				ret = ret.concat(line+"\n");
			}
		} catch (IOException e)
		{
			Helper.ERRORLOG("Error reading File:"+ima.toString() + " " + e.getMessage());
			try
			{
				br.close();
			} catch (IOException e1)
			{
				Helper.ERRORLOG(e1.getMessage());
			}
			return null;
		}
		try
		{
			br.close();
		} catch (IOException e)
		{
			Helper.ERRORLOG(e.getMessage());
		}
		return ret;
	}

	public static ArrayList<ERIma> getIma(String imageID){
		
		Helper.DEBUG("getIma start "+imageID);
		ArrayList<ERIma> ret = new ArrayList<ERIma>();
		
		String studyID = imageID.substring(0,imageID.indexOf("/"));
		imageID = imageID.substring(imageID.indexOf("/")+1);
		String imaName = imageID;
		imaName+=".ima";
		File ima = checkIma(imaName,studyID);
		if(ima!=null)
		{
			Helper.DEBUG(imaName+" EXISTS!");
			ret.add(parseImaFile(ima));
		}
		int index = 1;
		// A missing base file does not stop this search, and a file that fails to parse adds a
		// null entry to the list.
		for(ima = checkIma(imaName+String.valueOf(index), studyID);ima!=null;ima = checkIma(imaName+String.valueOf(index), studyID))
		{
			Helper.DEBUG(imaName+index+" EXISTS!");
			ret.add(parseImaFile(ima));
			index++;
		}
		
		return ret;
	}
	
	private static void testing(ArrayList<ERIma> list)
	{
		Helper.ERRORLOG("Annotations:");
		for(int i=0;i<list.size();i++)
		{
			ERIma erima = list.get(i);
			if(erima==null)
				Helper.ERRORLOG("Ima "+(i+1)+" was NULL!");
			else
			{
				Helper.ERRORLOG("Ima "+(i+1)+":");
				List<String> annos = erima.annotations;
				for(int j=0;j<annos.size();j++)
				{
					Helper.ERRORLOG("     "+annos.get(j));
				}
			}
		}
	}
	
	private static File checkIma(String ima, String studyID)
	{

		String m_procStudyDir = "";
		
		// The file name is appended after "/" to the directory the repository handler returns for
		// the study.
		m_procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, studyID, false);

		String imaFile = m_procStudyDir+"/"+ima;
		
		File fIma = new File(imaFile);
		// Rejects names such as "../x.ima" that resolve outside the study directory, before
		// existence is checked.
		if(!isInside(new File(m_procStudyDir+"/"), fIma))
		{
			Helper.ERRORLOG("ERImaParser: "+imaFile+" is outside of "+m_procStudyDir);
			return null;
		}
		if(!fIma.exists())
		{
			return null;
		}
		else
		{
			return fIma;
		}
		
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first; an I/O error
	 * while resolving gives false.
	 */
	public static boolean isInside(File base, File f)
	{
		try
		{
			String b = base.getCanonicalPath();
			// The trailing separator keeps a sibling with a longer name from matching: base
			// "/p/S1" becomes "/p/S1/", so "/p/S10/a.ima" is rejected.
			if(!b.endsWith(File.separator))
				b = b + File.separator;
			return f.getCanonicalPath().startsWith(b);
		} catch (IOException e)
		{
			Helper.ERRORLOG(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Keeps only the lines isAnnotation accepts, in file order; returns null if the file cannot be
	 * opened or read.
	 */
	private static ERIma parseImaFile(File ima) {
		
		Helper.DEBUG("parsing file:"+ima.getName());
		ERIma ret = new ERIma();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(ima));
		} catch (FileNotFoundException e)
		{
			Helper.ERRORLOG("File not found:"+ima.toString());
			return null;
		}
		String line;
		try
		{
			while((line = br.readLine())!=null)
			{
				if(isAnnotation(line))
				{
					ret.annotations.add(line);
				}
			}
		} catch (IOException e)
		{
			Helper.ERRORLOG("Error reading File:"+ima.toString() + " " + e.getMessage());
			try
			{
				br.close();
			} catch (IOException e1)
			{
				Helper.ERRORLOG(e1.getMessage());
			}
			return null;
		}
		try
		{
			br.close();
		} catch (IOException e)
		{
			Helper.ERRORLOG(e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Case-sensitive prefix test, also used by ERPSgParser on decoded PSg lines.
	 */
	public static boolean isAnnotation(String line) {
		return (line.startsWith("ruler") || line.startsWith("angle") || 
				line.startsWith("oval") || line.startsWith("text") ||
				line.startsWith("pointer") || line.startsWith("free") ||
				line.startsWith("cobangle") || line.startsWith("houns"));
	}


}
