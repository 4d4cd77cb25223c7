/*
 * Builds a study, series and image tree into an ERDoc from an XML listing. parse reads the text
 * into a DOM, takes every study element and descends study, series, object, frame, holding the
 * item under construction in the m_pCurrent fields. An item is attached to its parent only when
 * its next sibling starts or the parse ends, through the AddOrDiscard methods. It is dropped if it
 * ended up empty: a series with no images is not added to its study, and a study with no series is
 * not added to the doc. Object attributes are held in fields and reused for each frame of that
 * object, and each frame becomes an ERImageServer.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ERParserServer {

	public ERParserServer(ERDoc pERDoc, String strServerID) {
		m_pCurrentDoc = pERDoc;
		m_pCurrentStudy = null;
		m_pCurrentSeries = null;
		m_pCurrentImage = null;
		m_strServerID = strServerID;
	}
	
	ERDoc m_pCurrentDoc;
	ERStudyServer m_pCurrentStudy;
	ERSeries m_pCurrentSeries;
	ERImage m_pCurrentImage;
	
	String m_strServerID;
	
    /**
     * Attaches the pending image first so the count includes the series' last frame. The series is
     * then added only if a study exists and it holds at least one image; the field is cleared
     * either way.
     */
    private void AddOrDiscardCurrentSeries() {
        if ( m_pCurrentSeries != null ) {
            this.AddOrDiscardCurrentImage();
            if ( m_pCurrentStudy != null && m_pCurrentSeries.NumImages() > 0 ) {
            	m_pCurrentSeries.SetParentStudy(m_pCurrentStudy);
            	m_pCurrentStudy.AddSeries(m_pCurrentSeries);
            }
        }
        m_pCurrentSeries = null;
    }

    /**
     * With no current series the image is dropped. Clearing the field either way keeps the same
     * image from being added twice.
     */
    private void AddOrDiscardCurrentImage() {
        if ( m_pCurrentImage != null && m_pCurrentSeries != null) {
        	m_pCurrentImage.SetParentSeries(m_pCurrentSeries);
        	m_pCurrentSeries.AddImage(m_pCurrentImage);
        }
        m_pCurrentImage = null;
    }

    /**
     * Closes the pending series first so it can count toward NumSeries. The study joins the doc
     * only if it holds at least one series.
     */
    private void AddOrDiscardCurrentStudy() {
        if ( m_pCurrentStudy != null ) {
            this.AddOrDiscardCurrentSeries();
            if ( m_pCurrentDoc != null && m_pCurrentStudy.NumSeries() > 0 ) {
            	m_pCurrentDoc.AddStudy(m_pCurrentStudy);
            }
        }
        m_pCurrentStudy = null;
    }

    /**
     * Attributes of the current object element: parseObjects fills them and parseFrames reads them
     * for every frame of that object.
     */
    private String strObjUID;
    private String strCLUID;
    private String strAttachType;
    private String strObjFileName;
    private int iWidth, iHeight;
    private float fRescaleIntercept, fRescaleSlope;
    private float fSpacingX, fSpacingY;
    private float fWindow, fLevel;
    
    private int iFrameRef;

    /**
     * Scratch buffers for a frame's position and two orientation rows. They are read only when the
     * frame's reference and both attributes parsed.
     */
    private final float[] pos = new float[3];
    private final float[] orient = new float[6];
    
    /**
     * Copy of a NodeList without text nodes that hold only whitespace, so the parse loops never
     * see the indentation between tags.
     */
    private static class NdLst implements NodeList, Iterable<Node> {
        private final List<Node> nodes = new ArrayList<>();

        public NdLst(final NodeList list) {
            for(int i=0; i < list.getLength(); ++i) {
                if(!isWhitespaceNode(list.item(i))) {
                    nodes.add(list.item(i));
                }
            }
        }

        @Override
        public Node item(final int index) {
            return this.nodes.get(index);
        }

        @Override
        public int getLength() {
            return this.nodes.size();
        }

        private static boolean isWhitespaceNode(Node n) {
            if(n.getNodeType() == Node.TEXT_NODE){
                String val = n.getNodeValue();
                return val.trim().length() == 0;
            }
            return false;
        }

        @Override
        public Iterator<Node> iterator() {
            return nodes.iterator();
        }
    }

    /**
     * Turns each frame child of an object into a pending ERImageServer. bitDepth and frameNum are
     * required, and a frame missing either is skipped. Reference, position and orientation are
     * optional, and if any of them is missing or malformed the frame gets the origin and the x and
     * y unit axes.
     */
    private void parseFrames(NodeList frames) {
        for (int cFrame = 0; cFrame < frames.getLength(); cFrame++) {
            // Attaches the previous frame's image before this frame can overwrite m_pCurrentImage.
            AddOrDiscardCurrentImage();

            Node frame = frames.item(cFrame);

            int iBits = -1, iNum = -1;
            String sType = ((Element)frame).getAttribute("imageType");
            try {
                iBits = Integer.parseInt(((Element)frame).getAttribute("bitDepth"));
            } catch (NumberFormatException nx) {
                continue;
            }
            try {
                iNum = Integer.parseInt(((Element)frame).getAttribute("frameNum"));
            } catch (NumberFormatException nx) {
                continue;
            }

            // parse optional frame position and orientation params
            try {
                // An absent or non-numeric reference gives -1, which means the frame carries no
                // geometry.
                iFrameRef = Integer.parseInt(((Element)frame).getAttribute("reference"));
            } catch (NumberFormatException nx) {
                iFrameRef = -1;
            }
            if (iFrameRef >= 0) {
                try {
                    String strPos = ((Element)frame).getAttribute("position");
                    if (strPos == null)
                        throw new Exception();
                    // Position is three ';'-separated floats, such as "0;-12.5;3". Any other count
                    // or a bad number turns the reference off.
                    String coords[] = strPos.split(";");
                    if (coords.length != 3)
                        throw new Exception();
                    for (int i = 0; i < 3; i++)
                        pos[i] = Float.parseFloat(coords[i]);
                } catch (Throwable th) {
                    iFrameRef = -1;
                }
                try {
                    String strOrient = ((Element)frame).getAttribute("orientation");
                    if (strOrient == null)
                        throw new Exception();
                    String coords[] = strOrient.split(";");
                    // Orientation is six floats: the first three become orientX and the last three
                    // orientY.
                    if (coords.length != 6)
                        throw new Exception();
                    for (int i = 0; i < 6; i++)
                        orient[i] = Float.parseFloat(coords[i]);
                } catch (Throwable th) {
                    iFrameRef = -1;
                }
            }

            // convert position and orientation params into vectors and matrices
            Vector3f position, orientX, orientY;
            if (iFrameRef < 0) {
                position = new Vector3f(0, 0, 0);
                orientX = new Vector3f(1, 0, 0);
                orientY = new Vector3f(0, 1, 0);
            } else {
                position = new Vector3f(pos[0], pos[1], pos[2]);
                orientX = new Vector3f(orient[0], orient[1], orient[2]);
                orientY = new Vector3f(orient[3], orient[4], orient[5]);
            }
            // missing spacing falls back to 1 and marks the image as having no metrics
            boolean bNoMetrics = false;
            if (fSpacingX <= 0) {
                fSpacingX = 1.f;
                bNoMetrics = true;
            }
            // A missing Y spacing copies X: spacingX 0.5 with no spacingY gives 0.5 × 0.5.
            if (fSpacingY <= 0)
                fSpacingY = fSpacingX;
            // discard images missing essential info
            if (iWidth < 0 || sType.isEmpty())
                continue;

            // Any type except "mono" triples bitDepth. A colour 8 becomes 24 and passes, while a
            // colour 16 becomes 48 and fails the check below. Mono keeps 8 or 16.
            if (!sType.equals("mono"))
                iBits *= 3;
            if (iBits != 8 && iBits != 16 && iBits != 24)
                continue;

            Matrix4x4f o = new Matrix4x4f();
            o.r1(orientX);
            o.r2(orientY);
            o.r3(orientX.crs(orientY));
            // iBits / 8 is the byte count per pixel: 1, 2 or 3.
            m_pCurrentImage = new ERImageServer(iNum, strObjUID, strObjFileName, iWidth,
                    iHeight, fRescaleIntercept, fRescaleSlope,
                    new Vector3f(fSpacingX, fSpacingY, 1), iBits / 8, iFrameRef,
                    position, o, fWindow, fLevel, bNoMetrics, strCLUID, strAttachType);
        }
    }

    /**
     * Reads image-level attributes of each object into the fields, then parses its frames. Objects
     * whose objectType is not "image", or whose width or height is not an integer, are skipped
     * along with their frames. Optional numbers fall back to slope 1, intercept 0, window 256 and
     * level 128. Spacing falls back to -1 and is resolved per frame.
     */
    private void parseObjects(NodeList objects) {
        for (int cObject = 0; cObject < objects.getLength(); cObject++) {
            // Attaches the last frame of the previous object, which parseFrames leaves pending.
            AddOrDiscardCurrentImage();

            Node object = objects.item(cObject);

            if (!((Element)object).getAttribute("objectType").equals("image"))
                continue;

            strObjUID = ((Element)object).getAttribute("objectUID");
            strObjFileName = ((Element)object).getAttribute("fileName");
            strCLUID = ((Element)object).getAttribute("SOPClassUID");
            strAttachType = ((Element)object).getAttribute("DOCTYPE");
            try {
                iWidth = Integer.parseInt(((Element)object).getAttribute("imageWidth"));
                iHeight = Integer.parseInt(((Element)object).getAttribute("imageHeight"));
            } catch (NumberFormatException nx) {
                iWidth = -1;
                continue;
            }

            try {
                fRescaleSlope = Float.parseFloat(((Element)object).getAttribute("rescaleSlope"));
            } catch (NumberFormatException nx) {
                fRescaleSlope = 1;
            }
            try {
                fRescaleIntercept = Float.parseFloat(((Element)object).getAttribute("rescaleIntercept"));
            } catch (NumberFormatException nx) {
                fRescaleIntercept = 0;
            }

            try {
                fSpacingX = Float.parseFloat(((Element)object).getAttribute("spacingX"));
            } catch (NumberFormatException nx) {
                fSpacingX = -1;
            }
            try {
                fSpacingY = Float.parseFloat(((Element)object).getAttribute("spacingY"));
            } catch (NumberFormatException nx) {
                fSpacingY = -1;
            }

            try {
                fWindow = Float.parseFloat(((Element)object).getAttribute("windowWidth"));
            } catch (NumberFormatException nx) {
                fWindow = 256;
            }
            try {
                fLevel = Float.parseFloat(((Element)object).getAttribute("windowCenter"));
            } catch (NumberFormatException nx) {
                fLevel = 128;
            }

            NdLst frames = new NdLst(object.getChildNodes());
            parseFrames(frames);
        }
    }

    /**
     * A series element with a non-empty serieUID becomes the pending series, with its URL-encoded
     * description decoded. A series without a UID leaves m_pCurrentSeries null, so its objects are
     * not parsed.
     */
    private void parseSeries(NodeList series) {
        for (int cSeries = 0; cSeries < series.getLength(); cSeries++) {
            // Closes the previous series, which also attaches its last image.
            AddOrDiscardCurrentSeries();

            Node serie = series.item(cSeries);

            String strSeriesUID = ((Element)serie).getAttribute("serieUID");
            String strSeriesDescription = ((Element)serie).getAttribute("serieDesc");
            String strSeriesModality = ((Element)serie).getAttribute("serieModality");
            if (strSeriesUID.length() > 0) {
                try {
					strSeriesDescription = URLDecoder.decode(strSeriesDescription, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                m_pCurrentSeries = new ERSeries(strSeriesUID, strSeriesDescription, strSeriesModality);

                NdLst objects = new NdLst(serie.getChildNodes());
                parseObjects(objects);
            }
        }
    }

    private void parseStudies(NodeList studies) {
        for (int cStudy = 0; cStudy < studies.getLength(); cStudy++) {
            // Closes the previous study together with its pending series and image.
            AddOrDiscardCurrentStudy();

            Node study = studies.item(cStudy);

            String strStudyUID = ((Element)study).getAttribute("studyUID");
            String strPatientName = ((Element)study).getAttribute("patientName");
            String strStudyDateTime = ((Element)study).getAttribute("studyDate");
            String strLocal = ((Element)study).getAttribute("isLocal");
            // Only the exact string "true" marks the study local; "TRUE" or a missing attribute
            // gives false.
            boolean bLocal = strLocal.equals("true");
            if (strStudyUID.length() > 0) {
				try {
					strPatientName = URLDecoder.decode(strPatientName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					strStudyDateTime = URLDecoder.decode(strStudyDateTime, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				m_pCurrentStudy = new ERStudyServer(m_pCurrentDoc, "dud");
                m_pCurrentStudy.SetStudyParams(strStudyUID, m_strServerID, strPatientName, strStudyDateTime, bLocal, null, null, null, null, null);

                NdLst series = new NdLst(study.getChildNodes());
                parseSeries(series);
            }
        }
    }

    // keeps the parser from resolving external entities and DTDs
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the XML parsed and the tree was built. A configuration, SAX or I/O failure
     * prints its trace and gives false. m_pCurrentDoc is cleared in both cases, so a second call
     * on the same instance builds items but adds no study to any doc.
     */
    public boolean parse(String xml) {
        boolean ret = false;
        try {
            // Parse the input
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            Document messageDom = db.parse(is);

            NdLst studies = new NdLst(messageDom.getElementsByTagName("study"));
            parseStudies(studies);

            // Attaches the last study, which parseStudies leaves pending.
            AddOrDiscardCurrentStudy();
            ret = true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_pCurrentDoc = null;
        return ret;
    }

}
