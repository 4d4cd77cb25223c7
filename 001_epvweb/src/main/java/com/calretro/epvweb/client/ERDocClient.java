/*
 * Client-side document that builds studies from server XML and sends view priorities down to each
 * study. CombinedViewPriorities groups priority triples by study index. Studies without entries
 * get a priority over all their series.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;

public class ERDocClient extends ERDoc 
{
	@Override
	public int GetStatus()
	{
		// A base status of 0 is reported as 1; any other value passes through.
		int n = super.GetStatus();
		if (n == 0)
			n = 1;
		return n;
	}
	
	/**
	 * The study is added to the document before it parses its XML.
	 */
	public void AddDataFromXML(String xml, String strServerID)
	{
		ERStudyClient study = new ERStudyClient(this, strServerID);
		AddStudy(study);
		study.InitFromXML(xml);		
	}

	@Override
	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd)
	{
		((ERStudyClient) GetStudy(nStudy)).SelectorViewPriorities(nStart, nEnd);
	}

	@Override
	public void ImageViewPriorities(int nStudy, int nSeries, int nImage) 
	{
		EPVWebViewer.jsConsoleLog("ERDocClient ImageViewPriorities");
		((ERStudyClient) GetStudy(nStudy)).ImageViewPriorities(nSeries,nImage);
	}

	@Override
	public void CombinedViewPriorities(ERArray<int[]>data) 
	{
		if (data == null)
			return;
				
		// Each entry of data is {study, a, b}, and only a and b are forwarded. For example,
		// {1,3,7} goes to study 1 as {3,7}. A study index at or beyond NumStudies throws.
		ERArray<int[]>[] priorities =  new ERArray[NumStudies()];
		for (int cS = 0; cS<NumStudies(); cS++)
			priorities[cS] =  new ERArray<int[]>();
		
		for (int cPriority = 0; cPriority < data.size(); cPriority++)
		{
			priorities[data.get(cPriority)[0]].add(new int[] {data.get(cPriority)[1], data.get(cPriority)[2]});
		}
		
		for (int cS = 0; cS<NumStudies(); cS++)
		{
			if (priorities[cS].size() >0)
			{
				((ERStudyClient) GetStudy(cS)).CombinedViewPriorities(priorities[cS]);
			}
			else
			{
				((ERStudyClient) GetStudy(cS)).SelectorViewPriorities(0,GetStudy(cS).NumSeries());
			}
		}
	}

	@Override
	public void log(String s)
	{
		EPVWebViewer.jsConsoleLog(s);
	}
	

}
