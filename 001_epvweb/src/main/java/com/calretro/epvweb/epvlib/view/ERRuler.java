/*
 * Models a measuring ruler as two endpoints held in both projected (screen) space and world space,
 * plus a unit normal used to draw end ticks. While floating, the projected endpoints lead and
 * world points are rebuilt from them, so the ruler keeps its screen spot. Once moved or set, the
 * world points lead and the projected points are rebuilt from them.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERRuler {
    /**
     * True until MoveProj or SetProj places the ruler; ResetToDefault sets it back.
     */
    boolean bFloating = true;
    Vector3f p1Proj = new Vector3f(), p2Proj = new Vector3f();
    Vector3f p1World = new Vector3f(), p2World = new Vector3f(), nWorld = new Vector3f();
    Vector3f nProj = new Vector3f();

    public ERRuler() {
        p1Proj = new Vector3f(-0.5f, -0.9f, 0);
        p2Proj = new Vector3f(+0.5f, -0.9f, 0);
    }

    void ResetToDefault(ERCamera pView, Matrix4x4f mInvOrientation) {
        p1Proj = new Vector3f(-0.5f, -0.9f, 0);
        p2Proj = new Vector3f(+0.5f, -0.9f, 0);
        ProjectedToWorld(pView, mInvOrientation);
        bFloating = true;
    }

    void ProjectedToWorld(ERCamera pView, Matrix4x4f mInvOrientation) {
        Matrix4x4f p2w = pView.GetProjToWorld(mInvOrientation);
        p1World = p2w.tra_h(p1Proj);
        p2World = p2w.tra_h(p2Proj);
        // The normal is perpendicular to both the ruler and the vector BasisR3 returns, and is
        // scaled to unit length.
        nWorld = p1World.sub(p2World).crs(pView.BasisR3());
        nWorld.nrm();
    }

    void WorldToProjected(ERCamera pView, Matrix4x4f mOrientation) {
        Matrix4x4f w2p = pView.GetWorldToProjected(mOrientation);
        p1Proj = w2p.tra_h(p1World);
        p2Proj = w2p.tra_h(p2World);
        // Transforming the scaled normal and subtracting the transformed origin gives the tick
        // offset in projected space. Scaling by GetSize()/100 keeps the ticks in proportion to the
        // camera size.
        nProj = w2p.tra_h(nWorld.mul(pView.GetSize() / 100.0f)).sub(w2p.tra_h(new Vector3f(0, 0, 0)));
    }

    float GetLength(ERCamera pView, Matrix4x4f mOrientation, Matrix4x4f mInvOrientation) {
        // Both branches end with WorldToProjected; the floating branch first rebuilds the world
        // points from the fixed screen positions. The returned length is in world units.
        if (bFloating) {
            ProjectedToWorld(pView, mInvOrientation);
            WorldToProjected(pView, mOrientation);
        } else
            WorldToProjected(pView, mOrientation);
        return p1World.sub(p2World).len();
    }

    float GetLengthProj() {
        return p1Proj.sub(p2Proj).len();
    }


    /**
     * Returns 1 or 2 within 0.02 of an endpoint (0.06 for touch), 0 near the segment, and -1
     * otherwise. These are the codes MoveProj takes.
     */
    int IsProjPointOn(Vector3f pointProj, boolean bUsingTouch) {
        float toleranceScale = 1.0f;
        if (bUsingTouch)
            toleranceScale = 3f;
        float d1 = pointProj.sub(p1Proj).len();
        if (d1 < 0.02f * toleranceScale)
            return 1; // on first point
        float d2 = pointProj.sub(p2Proj).len();
        if (d2 < 0.02f * toleranceScale)
            return 2; // on second point
        // d1 + d2 equals the segment length only on the segment. For example, the midpoint of the
        // default ruler gives 0.5 + 0.5 = 1.0, a difference of 0.
        if (Math.abs(d1 + d2 - (GetLengthProj())) < 0.005f * toleranceScale)
            return 0; // on the line
        return -1; // not on the ruler
    }


    void MoveProj(int what, Vector3f deltaProj,
                  ERCamera pView, Matrix4x4f mInvOrientation) {
        switch (what) {
            case 0:
                p1Proj.inc(deltaProj);
                p2Proj.inc(deltaProj);
                break;
            case 1:
                p1Proj.inc(deltaProj);
                break;
            case 2:
                p2Proj.inc(deltaProj);
                break;
            default:
                return;
        }
        bFloating = false;
        ProjectedToWorld(pView, mInvOrientation);
    }

    void SetProj(Vector3f p1proj, Vector3f p2proj,
                 ERCamera pView, Matrix4x4f mInvOrientation) {
        p1Proj = p1proj;
        p2Proj = p2proj;
        bFloating = false;
        ProjectedToWorld(pView, mInvOrientation);
    }

    /**
     * coords needs at least 12 entries, filled as x,y pairs: the ruler segment first, then one
     * tick across each endpoint, running from point+nProj to point-nProj.
     */
    void GetLines(float[] coords) {
        coords[0] = p1Proj.x;
        coords[1] = p1Proj.y;
        coords[2] = p2Proj.x;
        coords[3] = p2Proj.y;
        coords[4] = p1Proj.add(nProj).x;
        coords[5] = p1Proj.add(nProj).y;
        coords[6] = p1Proj.sub(nProj).x;
        coords[7] = p1Proj.sub(nProj).y;
        coords[8] = p2Proj.add(nProj).x;
        coords[9] = p2Proj.add(nProj).y;
        coords[10] = p2Proj.sub(nProj).x;
        coords[11] = p2Proj.sub(nProj).y;
    }
}
