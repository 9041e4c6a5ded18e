/*
 * Answers the pinned-section decoration's questions about groups and headers from a DivideInfo per
 * position. The subclass supplies each DivideInfo through getDivideInfo, and the answer is cached
 * by position.
 */
package com.miriren.visitor.ui.recyclerViewSupport;

import android.util.SparseArray;
import android.view.View;

/**
 * 以 DivideInfo 描述分组的 HomepageSectionAdapter：isSuspension 的位置同属一组（id 0），
 * 悬浮头为其 suspensionView；其余位置无组（-1）。每个位置的 DivideInfo 只取一次。
 */
public abstract class DivideInfoCallback implements HomepagePinnedSectionDecoration.HomepageSectionAdapter {
    /**
     * Cached by position and never cleared here, so a position keeps its first DivideInfo even if
     * the data behind it changes.
     */
    private final SparseArray<DivideInfo> infos = new SparseArray<>();

    public abstract DivideInfo getDivideInfo(int position);

    private DivideInfo info(int position) {
        DivideInfo info = infos.get(position);
        // A null answer is stored, but it reads back as null, so getDivideInfo is asked again for
        // that position each time.
        if (info == null) {
            info = getDivideInfo(position);
            infos.put(position, info);
        }
        return info;
    }

    @Override
    public int getGroupId(int position) {
        DivideInfo info = info(position);
        // Every position with a floating header shares group 0. Positions without one, or with no
        // DivideInfo, get -1.
        return info != null && info.isSuspension ? 0 : -1;
    }

    @Override
    public View getHeaderView(int position) {
        DivideInfo info = info(position);
        return info != null && info.isSuspension ? info.suspensionView : null;
    }
}
