/*
 * Reads "PSg." files, skipping ".desc" ones, from a study's processed repository directory and
 * extracts named annotation sets per image. Each line carrying the marker "\ID+" plus the study
 * UID yields one ERPSgLib with that block's annotation lines, shared by every image the block
 * names. getPSgForXml returns image-ID/ERPSgLib pairs, while getPSgForStudy attaches the sets to
 * matching images of an ERStudy. A parse error is logged and ends reading of that file only.
 */
package com.calretro.epvweb.server.psg;

import com.calretro.epvweb.epvlib.erbase.ERPSgLib;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.server.ERImageServer;
import com.calretro.epvweb.server.ima.ERImaParser;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public final class ERPSgParser
{
	
	public static List<AbstractMap.SimpleEntry<String, ERPSgLib>> getPSgForXml(String study)
	{
		String m_procStudyDir = "";
		
		m_procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, study, false);
		
		File procDir = new File(m_procStudyDir);
		// A missing directory gives null, unlike the empty list returned for a directory with no
		// PSg files.
		if(!procDir.exists())
		{
			Helper.ERRORLOG(m_procStudyDir + "does not exist!");
			return null;
		}
		
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.startsWith("PSg.") && !name.endsWith(".desc");
			}
			
		};
		
		String[] files = procDir.list(filter);
		
		List<AbstractMap.SimpleEntry<String, ERPSgLib>> ret = new ArrayList<AbstractMap.SimpleEntry<String, ERPSgLib>>();
		// Entries from all files go into one list in the order procDir.list returns names, which
		// File does not guarantee.
		for(int i=0;i<files.length;i++)
		{
			Debug("found file: "+files[i]);
			parsePSg(m_procStudyDir, files[i], study, ret);
		}
		
		return ret;
	}
	
	public static void getPSgForStudy(ERStudy study)
	{
		String m_procStudyDir = "";
		
		m_procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, study.GetStudyUID(), false);
		
		File procDir = new File(m_procStudyDir);
		if(!procDir.exists())
		{
			Helper.ERRORLOG(m_procStudyDir + "does not exist!");
			return;
		}
		
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.startsWith("PSg.") && !name.endsWith(".desc");
			}
			
		};
		
		String[] files = procDir.list(filter);
		for(int i=0;i<files.length;i++)
		{
			Debug("found file: "+files[i]);
			parsePSg(m_procStudyDir, files[i], study);
		}
	}
	
	private static void parsePSg(String proc, String name, String study, List<AbstractMap.SimpleEntry<String, ERPSgLib>> ret)
	{
		File f = new File(proc+"/"+name);
		if(!f.exists())
		{
			Helper.ERRORLOG("File: "+f.toString()+" does not exist!");
			return;
		}
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e)
		{
			Helper.ERRORLOG("File not found:"+f.toString());
			return;
		}
		// The name comes from the first matching line only and is reused for every later block of
		// the same file.
		String psgname = null;
		String line;
		int s;
		try{
		    while((line = br.readLine())!=null)
		    {
	    		if(line.contains("\\ID+"+study))
	    		{
	        		ERPSgLib psg = new ERPSgLib();
	        		s = line.indexOf("\\ID+"+study);
	    			if(psgname==null)
	    			{
	    				// The name is the text between the last NUL before the marker and the
	    				// marker; with no earlier NUL, lastIndexOf gives -1 and the name starts at
	    				// the line's beginning, so "a\0View1\ID+S1..." gives "View1".
	    				psgname = line.substring(line.substring(0, s).lastIndexOf("\0")+1, s);
	    				Debug("PSg name is:"+psgname);
	    			}
	        		psg.name = psgname;
	        		line = line.substring(s);
	        		// The block ends at the next NUL; if none follows, substring(0, -1) throws and
	        		// the RuntimeException handler abandons the rest of the file.
	        		line = line.substring(0, line.indexOf("\0"));
	        		line = Helper.URLDecode(line, "ISO-8859-1");
	        		// Only text ending in "\n" is processed, so anything after the last newline is
	        		// dropped.
	        		while(line.contains("\n"))
	        		{
	        			String part = line.substring(0, line.indexOf("\n"));
	        			line = line.substring(line.indexOf("\n")+1);
	        			if(part.startsWith("\\ID "))
	        			{
	        				// The image ID is what follows "study/" and then the first "."; for
	        				// study "S1" the part "\ID S1/3.7" gives "7".
	        				String iId = part.substring(part.indexOf(study+"/")+study.length()+1);
	        				iId = iId.substring(iId.indexOf(".")+1);
	        				// The entry holds the same ERPSgLib object, so annotation lines later
	        				// in the block still appear in it.
	        				ret.add(new AbstractMap.SimpleEntry<String, ERPSgLib>(iId, psg));
	        			} else if(ERImaParser.isAnnotation(part))
	        			{
	        				psg.annotations.add(part);
	        			}
	        		}
	    		}
		    }
		    Debug("End of PSg file");
		    br.close();
		} catch (IOException | RuntimeException e)
		{
			Helper.ERRORLOG("Error reading File:"+f.toString()+" "+e.getMessage());
			try
			{
				br.close();
			} catch (IOException e1)
			{
				Helper.ERRORLOG(e1.getMessage());
			}
		}
	}
	
	/**
	 * Parses as the list-building overload does, but resolves each image ID with study.GetImage
	 * and attaches the set to that image through addPSg.
	 */
	private static void parsePSg(String proc, String name, ERStudy study)
	{
		File f = new File(proc+"/"+name);
		if(!f.exists())
		{
			Helper.ERRORLOG("File: "+f.toString()+" does not exist!");
			return;
		}
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e)
		{
			Helper.ERRORLOG("File not found:"+f.toString());
			return;
		}
		String psgname = null;
		String line;
		int s;
		try{
		    while((line = br.readLine())!=null)
		    {
	    		if(line.contains("\\ID+"+study.GetStudyUID()))
	    		{
	        		ERPSgLib psg = new ERPSgLib();
	        		s = line.indexOf("\\ID+"+study.GetStudyUID());
	    			if(psgname==null)
	    			{
	    				psgname = line.substring(line.substring(0, s).lastIndexOf("\0")+1, s);
	    				Debug("PSg name is:"+psgname);
	    			}
	        		psg.name = psgname;
	        		line = line.substring(s);
	        		line = line.substring(0, line.indexOf("\0"));
	        		line = Helper.URLDecode(line, "ISO-8859-1");
	        		ERImageServer img = null;
	        		while(line.contains("\n"))
	        		{
	        			String part = line.substring(0, line.indexOf("\n"));
	        			line = line.substring(line.indexOf("\n")+1);
	        			if(part.startsWith("\\ID "))
	        			{
	        				String iId = part.substring(part.indexOf(study.GetStudyUID()+"/")+study.GetStudyUID().length()+1);
	        				iId = iId.substring(iId.indexOf(".")+1);
	        				// IDs with no match in the study are logged and skipped; an image of
	        				// another type makes the cast throw, ending this file's parse.
	        				img = (ERImageServer)study.GetImage(iId);
	        				if(img!=null)
	        				{
		        				Debug("Found image:"+iId);
		        				img.addPSg(psg);
	        				} else
	        				{
	        					Debug("Couldn't find image:"+iId);
	        				}
	        			} else if(ERImaParser.isAnnotation(part))
	        			{
	        				psg.annotations.add(part);
	        			}
	        		}
	    		}
		    }
		    Debug("End of PSg file");
		    br.close();
		} catch (IOException | RuntimeException e)
		{
			Helper.ERRORLOG("Error reading File:"+f.toString()+" "+e.getMessage());
			try
			{
				br.close();
			} catch (IOException e1)
			{
				Helper.ERRORLOG(e1.getMessage());
			}
		}
	}
	
	/**
	 * Debug output goes to the error log with this class's prefix.
	 */
	private static void Debug(String s)
	{
		Helper.ERRORLOG("ERPSgParser: "+s);
	}
	
	
}
