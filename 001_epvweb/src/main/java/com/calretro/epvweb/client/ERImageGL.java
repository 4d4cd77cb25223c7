/*
 * Image type that adds patient-orientation edge labels and block-download progress to ERImage. The
 * constructor fills four 3-character label arrays from the given strings: right from the first
 * string, bottom from the second, and left and top as their inverses. When the image has a frame
 * reference and no usable top label, it derives the labels from the rows of the orientation matrix
 * instead. BlockDownloaded advances the completion count that GetCompletionCurrent reports.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSchedulerST;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERImageGL extends ERImage 
{
    
    public ERImageGL(	int n, String sUID, String sFN, 
    					int w, int h, float ri, float rs,
                        Vector3f res, int nBytes, int iFrameRef,
                        Vector3f pos, Matrix4x4f orient, 
                        float win, float lev, boolean bNoMetrics, 
                        String[] patientOrientation,
                        String strSOPClassUID,
                        String strAttachType)
	{
    	// At most three characters of each string are copied. For example, "LP" gives right
    	// {'L','P',0} and left {'R','A',0}.
    	super(n,sUID,sFN,w,h,ri,rs,res,nBytes,iFrameRef,pos,orient,win,lev,bNoMetrics,strSOPClassUID,strAttachType);   	
    	    	
    	// copy the patient orientation 
    	for (int i=0; i< Math.min(3, patientOrientation[0].length()); i++)
    	{
    		patientOrientR[i] = patientOrientation[0].charAt(i);
    		patientOrientL[i] = InvPatientOrientationCode(patientOrientR[i]);
    	}

    	for (int i=0; i< Math.min(3, patientOrientation[1].length()); i++)
    	{
    		patientOrientB[i] = patientOrientation[1].charAt(i);
    		patientOrientT[i] = InvPatientOrientationCode(patientOrientB[i]);
    	}
  
    	// if frame ref and no orientation readily available then acquire it here
    	if (GetFrameRef()>=0 && patientOrientT[0]=='?')
    	{
    		GetPatientOrientationCode(orient.r1(),patientOrientR);
    		GetPatientOrientationCode(orient.r2(),patientOrientB);
    		// Inverts all three slots, where a 0 slot maps to 0.
    		for (int i=0; i<3; i++)
    		{
    			patientOrientT[i] = InvPatientOrientationCode(patientOrientB[i]);
    			patientOrientL[i] = InvPatientOrientationCode(patientOrientR[i]);
    		}
    	}
	}
    
    @Override
    public ERImage factory(	int n, String sUID, String sFN, 
    						int w, int h, float ri, float rs,
    						Vector3f res, int nBytes, int iFrameRef,
    						Vector3f pos, Matrix4x4f orient, 
    						float win, float lev, boolean bNoMetrics, 
    						String[] patientOrient,
    						String strSOPClassUID,
    						String strAttachType)
    {
    	// Replaces a null array with two "?" strings, so the constructor can index [0] and [1] and
    	// falls through to matrix-based labels when there is a frame reference.
    	if (patientOrient == null)
    		patientOrient = new String[] {"?", "?"};
    	return new ERImageGL(n,sUID,sFN,w,h,ri,rs,res,nBytes,iFrameRef,pos,orient,win,lev,bNoMetrics,patientOrient,strSOPClassUID,strAttachType);
    }
    
    public void CreateTextureForBlock(int cBlock)
    {
    	JTextureBlock tb = m_pBlockDescriptor[cBlock];
    	if (tb.pData == null)
    		return;
    }
    
    public void DiscardTextureForBlock(int i)
    {
    }
    	
	@Override
	public void ScheduleDownload(String imageID)
	{		
	}
	
	public void ScheduleDownload(ERSchedulerST sch)
	{
	}
    
    @Override
    public int GetCompletionCurrent()
    {
		return nScheduledBlock; 
	}
    
    @Override
    public int GetCompletionTotal()
    {
		return nBlocks;    	
    }
        
    /**
     * Status 2 marks the block as downloaded, after 0 (not downloaded) and 1 (in progress). The
     * block also counts toward GetCompletionCurrent.
     */
    public void BlockDownloaded(int nBlock)
    {		
    	IncProcessed(m_pBlockDescriptor[nBlock].GetDataSizeInBytes());
    	m_pBlockDescriptor[nBlock].status = 2;
    	++nScheduledBlock;
    	if (!MoreToDownload())
    	{	
    		DownloadComplete();
    	}
	}

    /**
     * An axis gets a letter only when the absolute value of its component is strictly above this.
     */
    static float ANNOT_ORIENT_THRESHOLD = 0.087f;    // Allows a 5 degrees spread in orient direction.
    
    /**
     * Each array holds up to three codes, with 0 after the last code when there is room.
     */
    char[] patientOrientT = {'?',0,0};
    char[] patientOrientL = {'?',0,0};
    char[] patientOrientB = {'?',0,0};
    char[] patientOrientR = {'?',0,0};
    
    /**
     * The largest component picks the first letter, with ties going to x before y and y before z.
     * The other two follow in decreasing size if they pass the threshold. Positive x, y and z give
     * L, P and H; negative ones give R, A and F. For example, (0.7,-0.7,0.1) gives L, then A, then
     * H, since 0.1 > 0.087. That fills all three slots with no 0 after them.
     */
    void GetPatientOrientationCode(Vector3f dImageOrientation, char[] pPatientOrientation)
    {
    	float dAbs0 = Math.abs(dImageOrientation.x);
        float dAbs1 = Math.abs(dImageOrientation.y);
        float dAbs2 = Math.abs(dImageOrientation.z);
        int i = 0;
      
        if ((dAbs0 > ANNOT_ORIENT_THRESHOLD) &&
              (dAbs0 >= dAbs1) && (dAbs0 >= dAbs2)) {
            // Dominant LR orientation
            pPatientOrientation[i++] = ((dImageOrientation.x > 0.0) ? 'L' : 'R');
            if (dAbs1 >= dAbs2) {
                if (dAbs1 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.y > 0.0) ? 'P' : 'A');
                }
                if (dAbs2 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.z > 0.0) ? 'H' : 'F');
                }
            } 
            else {
                if (dAbs2 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.z > 0.0) ? 'H' : 'F');
                }
                if (dAbs1 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.y > 0.0) ? 'P' : 'A');
                }
            }
        }
        else if ((dAbs1 > ANNOT_ORIENT_THRESHOLD) &&
                   (dAbs1 >= dAbs0) && (dAbs1 >= dAbs2)) {
            // Dominant AP orientation
            pPatientOrientation[i++] = ((dImageOrientation.y > 0.0) ? 'P' : 'A');
            
            if (dAbs0 >= dAbs2) {
                if (dAbs0 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.x > 0.0) ? 'L' : 'R');
                }
                if (dAbs2 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.z > 0.0) ? 'H' : 'F');
                }
            } 
            else {
                if (dAbs2 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.z > 0.0) ? 'H' : 'F');
                }
                if (dAbs0 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.x > 0.0) ? 'L' : 'R');
                }
            }
        }
        else if ((dAbs2 > ANNOT_ORIENT_THRESHOLD) &&
                   (dAbs2 >= dAbs0) && (dAbs2 >= dAbs1)) {
            // Dominant HF orientation
            pPatientOrientation[i++] = ((dImageOrientation.z > 0.0) ? 'H' : 'F');
            if (dAbs0 >= dAbs1) {
                if (dAbs0 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.x > 0.0) ? 'L' : 'R');
                }
                if (dAbs1 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.y > 0.0) ? 'P' : 'A');
                }
            } 
            else {
                if (dAbs1 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.y > 0.0) ? 'P' : 'A');
                }
                if (dAbs0 > ANNOT_ORIENT_THRESHOLD) {
                    pPatientOrientation[i++] = ((dImageOrientation.x > 0.0) ? 'L' : 'R');
                }
            }
        }
        else {
            // Reached when every component is at or below the threshold.
            pPatientOrientation[i++] = '?';
        }
        // terminate only when there is room left after all three codes
        if (i < pPatientOrientation.length)
            pPatientOrientation[i++] = 0;
    }
    
    /**
     * Any code outside this set also maps to 0.
     */
    char InvPatientOrientationCode(char orientationCode)
    {
    	switch(orientationCode)
    	{
    	case 0: return 0;
    	case '?': return '?';
    	case 'A': return 'P';
    	case 'P': return 'A';
    	case 'R': return 'L'; 
    	case 'L': return 'R';
    	case 'F': return 'H';
    	case 'H': return 'F';    	
    	}
    	return 0;
    }

	@Override
	public String GetOrientationText(int _position) {
		// Positions 0 to 3 are top, right, bottom and left; any other value gives an empty string.
		// The result is always three characters, including any 0 characters.
		switch(_position)
		{
		case 0:
			return String.valueOf(patientOrientT);		
		case 1:
			return String.valueOf(patientOrientR);		
		case 2:
			return String.valueOf(patientOrientB);		
		case 3:
			return String.valueOf(patientOrientL);		
		}
		return "";
	}


}
