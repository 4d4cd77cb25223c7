/*
 * Models one image series of a study. It keeps the images in ordinal order and reaches
 * neighbouring series through the parent study. Image and thumbnail priorities are set from the
 * distance to the current image or images. FindPIPs collects localizer images from other series
 * that share the last image's frame of reference and lie at a steep angle to it.
 * GetAugmentedSeriesDescription builds a descriptor string once and caches it; the descriptor
 * combines the description with mammo, attachment, presentation, localizer and orientation data.
 * The navigation, FindPIPs and descriptor methods need SetParentStudy and nOrdinal to be set
 * first.
 */
package com.calretro.epvweb.epvlib.erbase;

import com.calretro.epvweb.epvlib.hanging.CMammoProperties;
import com.calretro.epvweb.epvlib.hanging.HGlobals;
import com.calretro.epvweb.epvlib.hanging.SRawSerieDescriptor;
import com.calretro.epvweb.epvlib.hanging.pb_string;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;
import com.calretro.epvweb.epvlib.view.ERViewApp;

public class ERSeries {

    /**
     * Caches only a positive result, so while any image is still pending each call scans every
     * image again.
     */
    private boolean isDownloaded = false;

    public boolean IsDownloaded() {
        if (isDownloaded) return isDownloaded;
        for (int i = 0; i < m_vImages.size(); ++i) {
            if (!m_vImages.get(i).IsDownloaded()) return false;
        }
        // Once set, this stays true even if images are added later, and delete does not reset it.
        isDownloaded = true;
        return true;
    }


    ERStudy m_pParentStudy;
    String m_strSeriesUID;
    String m_strSeriesDescription;
    String m_strSeriesModality;

    /**
     * An image's position in this list equals the nOrdinal that AddImage gave it.
     */
    ERArray<ERImage> m_vImages = new ERArray<>();

    /**
     * Filled by FindPIPs; it stays null before FindPIPs runs and when FindPIPs returns early.
     */
    public ERImage[] m_PIPs = null;
    //----------------------------------------------------------------------------------------
    // Association with the parent study's series array
    public int          nOrdinal;     //-- Index in the parent study's series array

    //-- Presentation State series aware variables
    // ____________________________________________________________________________
    int m_nPresIntType;
    /**
     * Index into m_PIPs of the image used for this series; FindPIPs sets -1 when it finds no frame
     * of reference or too few series.
     */
    public int m_nPIP = 0;
    /**
     * Equals m_PIPs.length after a full FindPIPs pass, but an early return in FindPIPs leaves it
     * unchanged.
     */
    public int numPIPs = 0;
    String         m_strPSGroupName;

    //  Localizer flags
    boolean           m_bIsLocByDescription = false;
    boolean		   m_bAllLocalizerImages = false;

    //------------------------------------------------------------------------------------

    public void delete() {
        // Each image is told to delete itself before the arrays are dropped, so the series holds
        // no images afterwards.
        for (int i = 0; i < m_vImages.size(); ++i)
            m_vImages.get(i).delete();
        if (m_PIPs != null)
            for (int i = 0; i < m_PIPs.length; ++i)
                m_PIPs[i] = null;
        m_PIPs = null;
        m_vImages.clear();
    }

    public int getImageIndex(ERImage img) {
        for (int i = 0; i < m_vImages.size(); ++i) {
            // Compares by identity, not equals, and returns -1 when the image is not in this
            // series.
            if (m_vImages.get(i) == img) return i;
        }
        return -1;
    }


    //-------------------------------------------------------------------------------
    public void lostChild(int ind) {
        // Passes the same index on to every image of the series.
        for (int i = 0; i < m_vImages.size(); ++i) m_vImages.get(i).lostChild(ind);
    }

    //-------------------------------------------------------------------------------
    public ERSeries(String UID, String desc, String mod) {
        m_strSeriesUID = UID;
        m_strSeriesDescription = desc;
        m_strSeriesModality = mod;
        // A new series is detached, so GetNextSeries and GetPrevSeries return null until
        // SetParentStudy is called.
        m_pParentStudy = null;


    }

    public ERImage ImageFactory(int n, String sUID, String sFN, int w, int h,
                                float ri, float rs, Vector3f res, int nBytes,
                                int iFrameRef, Vector3f pos, Matrix4x4f orient,
                                float win, float lev, boolean bNoMetrics, String[] orientTags, String strSOPClassUID,
                                String strAttachType) {
        // The new image is only built, not stored; the caller must pass it to AddImage for it to
        // join the series.
        return new ERImage(n, sUID, sFN, w, h, ri, rs, res, nBytes,
                iFrameRef, pos, orient, win, lev, bNoMetrics, strSOPClassUID, strAttachType);
    }

    //-------------------------------------------------------------------------------
    public int NumImages() {
        return m_vImages.size();
    }

    public ERImage GetImage(int i) {
        // An out-of-range index, including any index on an empty series, returns null instead of
        // throwing.
        if (i < 0 || i >= NumImages()) return null;
        return m_vImages.get(i);
    }

    public ERImage GetImage(String uid) {
        ERImage ret = null;
        // The default 1 selects the first image whose UID matches.
        int idx = 1;
        // "UID_n" selects the n-th image with that UID
        if (uid.indexOf("_") != -1) {
            try {
                // A suffix that is not a number keeps idx at 1, but the UID is still cut at the
                // first underscore. Example: "1.2.3_2" returns the second image whose object UID
                // is "1.2.3".
                idx = Integer.parseInt(uid.substring(uid.indexOf("_") + 1));
            } catch (NumberFormatException nfe) {
            }
            uid = uid.substring(0, uid.indexOf("_"));
        }
        int cnt = 0;
        for (int i = 0; i < NumImages(); ++i) {
            if (GetImage(i).GetObjectUID().equals(uid)) {
                // The count is 1-based, so an idx of 0 or below never matches and the method
                // returns null.
                if (++cnt == idx) return GetImage(i);
            }
        }
        return ret;
    }

    //-------------------------------------------------------------
    public ERImage GetThumbnail() {
        // On an empty series GetImage(0) is null, so this throws NullPointerException.
        return GetImage(0).GetThumbnail();
    }

    //-------------------------------------------------------------
    public ERStudy GetParentStudy() {
        return m_pParentStudy;
    }

    public void SetParentStudy(ERStudy pStdy) {
        m_pParentStudy = pStdy;
    }

    //-------------------------------------------------------------
    public String GetSeriesUID() {
        return m_strSeriesUID;
    }

    public String GetSeriesDescription() {
        return m_strSeriesDescription;
    }

    public String GetSeriesModality() {
        return m_strSeriesModality;
    }

    //-------------------------------------------------------------
    public void AddImage(ERImage pImage) {
        // The ordinal is assigned before the add, so it equals the image's list index, for example
        // 0 for the first image.
        pImage.nOrdinal = NumImages();
        m_vImages.add(pImage);
    }

    //-------------------------------------------------------------
    public ERSeries GetNextSeries() {
        if (m_pParentStudy != null) {
            // Example: in a study with 3 series, nOrdinal 2 is the last one and gets null.
            if (nOrdinal < m_pParentStudy.NumSeries() - 1)
                return m_pParentStudy.GetSeries(nOrdinal + 1);
        }
        return null;
    }

    public ERSeries GetPrevSeries() {
        if (m_pParentStudy != null) {
            if (nOrdinal > 0) return m_pParentStudy.GetSeries(nOrdinal - 1);
        }
        return null;
    }

    //-------------------------------------------------------------
    public void ReadjustImgPrioritiesCombined(ERArray<int[]> data) {
        // Each image gets the distance to the nearest index held in the first element of each data
        // array. For example, data {2},{7} gives image 4 priority 2, image 6 priority 1 and image
        // 7 priority 0. The data must hold at least one entry whenever an image is not matched
        // directly.
        for (int i = 0; i < NumImages(); ++i) {
            if (data.contains(new int[]{i}))
                m_vImages.get(i).ModifyPriority(0);
            else {
                int min = Math.abs(data.get(0)[0] - i);
                for (int j = 1; j < data.size(); ++j)
                    if (Math.abs(data.get(j)[0] - i) < min) min = Math.abs(data.get(j)[0] - i);
                m_vImages.get(i).ModifyPriority(min);
            }
        }
    }

    public void ReadjustImgPriorities(int nImage) {
        for (int i = 0; i < NumImages(); ++i) {
            // A negative nImage gives every image -1. Otherwise the priority is the distance, so
            // nImage 3 gives image 0 priority 3 and image 3 priority 0.
            if (nImage < 0)
                m_vImages.get(i).ModifyPriority(-1);
            else
                m_vImages.get(i).ModifyPriority(Math.abs(i - nImage));
        }
    }

    public void ReadjustThumbPriorities(int nImage) {
        for (int i = 0; i < NumImages(); ++i) {
            // Uses the same distance scheme as ReadjustImgPriorities, applied to each image's
            // thumbnail.
            if (nImage < 0)
                m_vImages.get(i).GetThumbnail().ModifyPriority(-1);
            else
                m_vImages.get(i).GetThumbnail().ModifyPriority(Math.abs(i - nImage));
        }
    }


    public void FindPIPs() {

        //-- Initialize data structure
        m_nPIP = -1;
        // Resetting here means an early return leaves no localizers; numPIPs is not reset, though.
        m_PIPs = null;

        //-- Check if we have frame reference
        int iFrameRef = GetImage(NumImages() - 1).GetFrameRef();
        if (iFrameRef < 0) return;

        //-- Find all images in the same frame of reference
        int nSeries = GetParentStudy().GetNumSeriesInFrameRef(iFrameRef);
        if (nSeries < 2) return;

        //-- Sort out images in different orientation only

        ERImage[] PIPs = new ERImage[nSeries];
        m_nPIP = 0;
        int idx = 0;
        int ownPilot = -1;
        for (int i = 0; i < nSeries; ++i) {
            //-- Find a representative image from each series
            //----------------------------
            ERImage candidate;
            boolean seriesPilot = false;
            // This series contributes its first image; any other series contributes its middle
            // image, for example index 4 of 9.
            if ((GetParentStudy().GetSeriesInFrameRef(iFrameRef, i).nOrdinal) == nOrdinal) {
                seriesPilot = true;
                candidate = GetParentStudy().GetSeriesInFrameRef(iFrameRef, i).GetImage(0);
            } else {
                int imagesInCandidateSeries = GetParentStudy().GetSeriesInFrameRef(iFrameRef, i).NumImages();
                candidate = GetParentStudy().GetSeriesInFrameRef(iFrameRef, i).GetImage(imagesInCandidateSeries / 2);
            }


            //-- Check its orthogonality to the pilot image of the current series
            //----------------------------
            float orthogonality = candidate.GetUntransformedNormal().dot(GetImage(NumImages() - 1).GetUntransformedNormal());
            // A dot product below 0.75 in absolute value keeps the candidate. For unit normals,
            // that means the two planes differ by more than about 41 degrees.
            if (Math.abs(orthogonality) < 0.75f) {//-- Candidate image is scouted

                if (candidate.GetParentSeries().nOrdinal == nOrdinal)
                    m_nPIP = idx;

                // This flag is set on an image owned by another series, so that series sees the
                // image as a localizer too.
                candidate.m_bIsLocalizer = true;

                //-- Include candidate for scout image
                PIPs[idx] = candidate;
                if (seriesPilot)
                    ownPilot = idx;
                idx++;
            }
        }
        // Trims to the number accepted, which may be zero and so give an empty array.
        m_PIPs = new ERImage[idx];
        numPIPs = idx;
        for (int i = 0; i < idx; ++i)
            m_PIPs[i] = PIPs[i];
        // Prefers this series' own representative image when it was accepted.
        if (ownPilot >= 0)
            m_nPIP = ownPilot;
    }


    //------------------------------------------------------------------------------------
    //      Functions related to presentation state mechanism
    //------------------------------------------------------------------------------------
    String m_strAugmentedSeriesDescription = "";

    //------------------------------------------------------------------------------------
    boolean IsPSGroup() {
        // A null or empty group name means the series belongs to no presentation state group.
        return m_strPSGroupName != null && !m_strPSGroupName.isEmpty();
    }

    //------------------------------------------------------------------------------------
    int GetHeuristicOrientation() {
        int nImgs = NumImages();
        int ret = -1;
        if (nImgs < 1) return ret;

        // Sample three images; the orientation holds only if all agree
        float pfFracSamples[] = {0.33f, 0.52f, 0.87f};
        for (int cSample = 0; cSample < 3; ++cSample) {
            int nIdx = (int) (pfFracSamples[cSample] * (nImgs - 1));
            ERImage pImg = GetImage(nIdx);
            if (pImg == null) return ret;
            int nOrientation = pImg.GetHeuristicOrientation();

            if (cSample == 0) {
                ret = nOrientation;
            } else {
                // A disagreement sets -1. A later sample that differs from -1 keeps it at -1, so
                // any mismatch makes the result -1.
                if (ret != nOrientation) {
                    ret = -1;
                }
            }
        }
        return ret;
    }

    //------------------------------------------------------------------------------------
    boolean IsLocalizer() {
        // Either a localizer description or all images being localizers is enough.
        return m_bIsLocByDescription || m_bAllLocalizerImages;
    }

    boolean IsSecondaryCapture(String strSOPClass) {
        int nElementofString = HGlobals.strSecondaryCapture.length;
        for (int i = 0; i < nElementofString; i++) {
            // Exact string match against each entry of HGlobals.strSecondaryCapture; a null SOP
            // class never matches.
            if (strSOPClass != null && strSOPClass.equals(HGlobals.strSecondaryCapture[i]))
                return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------------
    public String GetAugmentedSeriesDescription(ERViewApp app) {
        // An empty string means not built yet. Once built, the result always begins with the study
        // ordinal and "|", so it is never empty. Later changes to images or the description are
        // therefore not reflected.
        if (m_strAugmentedSeriesDescription.length() == 0) {
            SRawSerieDescriptor rsd = new SRawSerieDescriptor();
            String sMammoDesc = "";
            String attachementType = "";

            ERImage pFirstImage = GetImage(0);
            if (pFirstImage != null) {

                // Detect mammo properties and append if they exist
                if (NumImages() == 1) {
                    CMammoProperties mammoProps = new CMammoProperties(HGlobals.GetSDMatcher(app));

                    pFirstImage.GetMammoProps(mammoProps);
                    if (mammoProps.HasExpectedValues())
                        sMammoDesc = mammoProps.MakeUnconditionalString();
                }

                // Detect secondary capture type
                if (IsSecondaryCapture(pFirstImage.GetSOPClassUID())) {
                    // An empty attachment type is stored as "0" in the descriptor.
                    if ("".equals(pFirstImage.m_strAttachmentType))
                        rsd.SetDescriptor(HGlobals.DESCRIPTOR_TYPES.DESC_ATTACHEMENT.value, "0");
                    else
                        rsd.SetDescriptor(HGlobals.DESCRIPTOR_TYPES.DESC_ATTACHEMENT.value, pFirstImage.m_strAttachmentType);
                }

                // Presentation mode
                rsd.SetDescriptorOnCondition(HGlobals.DESCRIPTOR_TYPES.DESC_FORPROCESSING.value, pFirstImage.ForProcessing());
                rsd.SetDescriptorOnCondition(HGlobals.DESCRIPTOR_TYPES.DESC_FORPRESENTATION.value, pFirstImage.ForPresentation());
            }

            // Regular description
            rsd.SetDescriptor(HGlobals.DESCRIPTOR_TYPES.DESC_REGURAL.value, GetSeriesDescription());

            // Append mammo props
            ERArray<String> wordListAlpha = new ERArray<>();
            ERArray<String> wordListFinal = new ERArray<>();
            // An empty sMammoDesc still goes through word splitting, synonym resolution and the
            // space join.
            HGlobals.GetSDMatcher(app).BuildWordList(sMammoDesc, wordListAlpha);
            HGlobals.GetSDMatcher(app).ResolveSynonymesRecur(wordListAlpha, wordListFinal);
            sMammoDesc = pb_string.join(" ", wordListFinal);


            // Mammo descriptor
            rsd.SetDescriptor(HGlobals.DESCRIPTOR_TYPES.DESC_MAMMO.value, sMammoDesc);

            // Localizer
            rsd.SetDescriptorOnCondition(HGlobals.DESCRIPTOR_TYPES.DESC_LOCALIZER.value, (m_bAllLocalizerImages && !m_bIsLocByDescription));

            // Orientation
            int nHeuristicOri = GetHeuristicOrientation();
            rsd.SetOriDescriptor(HGlobals.DESCRIPTOR_TYPES.DESC_ORIENTATION.value, nHeuristicOri);

            String augmentedDescription = rsd.GetAugmentedSeriesDescription();
            // Prefixes the parent study's ordinal, so study 0 gives "0|" plus the descriptor; a
            // parent study is required here.
            augmentedDescription = GetParentStudy().nOrdinal + "|" + augmentedDescription;

            SetAugmentedSeriesDescription(augmentedDescription);
        }

        return m_strAugmentedSeriesDescription;
    }

    //------------------------------------------------------------------------------------
    void SetAugmentedSeriesDescription(String newDesc) {
        m_strAugmentedSeriesDescription = newDesc;
    }


};
